package site.lorrira.cocovaultslite.config;

import java.io.File;
import java.util.Objects;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.internal.LogManager;

public class VersionLoader {


    private final Main main;
    private final ConfigLoader configLoader;
    private final LogManager logManager;
    /**
     * Static, so each new instance overwrites the expected version for all of them.
     */
    private static String configVersion;

    public VersionLoader(Main main, ConfigLoader configLoader, LogManager logManager, String configVersion){
        this.main = main;
        this.configLoader = configLoader;
        this.logManager = logManager;
        VersionLoader.configVersion = configVersion;
    }

    public void versionTester(){
        String SettingsVersion = this.configLoader.getConfigVersion();
        // The backup made on a mismatch is written into this folder, so it must exist first.
        File oldConfigDir = new File(this.main.getDataFolder(), "OldConfig");
        if (!oldConfigDir.exists()) {
            oldConfigDir.mkdirs();
        }
        // The backup runs before migrateConfig, so the copy keeps the contents from before
        // migration. handleConfigError also reloads the settings before the missing keys are
        // merged and the versions stamped. A missing Config-Version key counts as outdated too.
        if (!Objects.equals(SettingsVersion, configVersion)) {
            this.logManager.red("---------- Outdated Version ----------");
            this.logManager.resetLog("");

            this.logManager.red("Old config version detected:");
            this.logManager.resetLog("");
            this.logManager.red("Error Code:");
            this.logManager.red("Version different from the current one detected");

            this.logManager.resetLog("");

            this.logManager.red("---------------------------------");
            this.logManager.resetLog("");
            this.configLoader.handleConfigError(oldConfigDir);
            this.configLoader.migrateConfig();
        }
    }

}
