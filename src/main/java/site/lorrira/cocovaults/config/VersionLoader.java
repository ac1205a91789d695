/*
 * Checks whether Settings.yml carries the expected config version and, when it does not, backs up
 * the file and migrates it. versionTester compares the file's Config-Version with the value given
 * at construction. On a mismatch, handleConfigError copies the file into OldConfig and reloads,
 * then migrateConfig adds missing keys and stamps the new versions, so the backup holds the
 * pre-migration content.
 */
package site.lorrira.cocovaults.config;

import java.io.File;
import java.util.Objects;

import site.lorrira.cocovaults.Main;
import site.lorrira.cocovaultslite.internal.LogManager;

public class VersionLoader {

    private final Main main;

    private final ConfigLoader configLoader;

    private final LogManager logManager;

    /**
     * Static, so the last constructed instance sets the version that every instance compares
     * against.
     */
    private static String configVersion;

    public VersionLoader(Main main, ConfigLoader configLoader, LogManager logManager,String configVersion) {
        this.main = main;
        this.configLoader = configLoader;
        this.logManager = logManager;
        VersionLoader.configVersion = configVersion;
    }

    public void versionTester() {
        String settingsVersion = configLoader.getConfigVersion();
        File oldConfigDir = new File(main.getDataFolder(), "OldConfig");
        if (!oldConfigDir.exists()) {
            oldConfigDir.mkdirs();
        }

        // Any string difference counts as outdated, whether older or newer; so does a missing
        // Config-Version key.
        if (!Objects.equals(settingsVersion, configVersion)) {
            logManager.red("---------- Outdated Version ----------");
            logManager.resetLog("");
            logManager.red("Old config version detected:");
            logManager.resetLog("");
            logManager.red("Error Code:");
            logManager.red("Version different from the current one detected");
            logManager.resetLog("");
            logManager.red("---------------------------------");
            logManager.resetLog("");

            configLoader.handleConfigError(oldConfigDir);
            configLoader.migrateConfig();
        }

    }

}
