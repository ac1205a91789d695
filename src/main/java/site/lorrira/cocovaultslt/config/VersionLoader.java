/*
 * Compares the Config-Version in the loaded settings with the version this build expects. On any
 * difference it archives the current Settings.yml into OldConfig, then merges in missing default
 * keys and stamps the new version. The copy has to come before migrateConfig, which rewrites the
 * file.
 */
package site.lorrira.cocovaultslt.config;

import java.io.File;
import java.util.Objects;

import site.lorrira.cocovaultslt.Main;
import site.lorrira.cocovaultslt.internal.LogManager;

public class VersionLoader {

    private static String configVersion;
    private final Main main;
    private final ConfigLoader configLoader;
    private final LogManager logManager;

    public VersionLoader(Main main, ConfigLoader configLoader, LogManager logManager, String configVersion) {
        this.main = main;
        this.configLoader = configLoader;
        this.logManager = logManager;
        VersionLoader.configVersion = configVersion;
    }

    public void versionTester() {
        // Read from the static settings, so this reflects the most recent reloadConfig.
        String settingsVersion = this.configLoader.getConfigVersion();

        File oldConfigDir = new File(this.main.getDataFolder(), "OldConfig");
        if (!oldConfigDir.exists()) {
            oldConfigDir.mkdirs();
        }

        // A missing Config-Version key counts as an outdated config
        if (!Objects.equals(settingsVersion, configVersion)) {
            this.logManager.red("---------- Outdated Version ----------");
            this.logManager.resetLog("");
            this.logManager.red("Old config version detected:");
            this.logManager.resetLog("");
            this.logManager.red("Error Code:");
            this.logManager.red("Version different from the current one detected");
            this.logManager.resetLog("");
            this.logManager.red("---------------------------------");
            this.logManager.resetLog("");
            // Example: stored 1.0 against expected 1.1 archives the file, then migrateConfig
            // writes 1.1, so the next check passes.
            this.configLoader.handleConfigError(oldConfigDir);
            this.configLoader.migrateConfig();
        }
    }
}
