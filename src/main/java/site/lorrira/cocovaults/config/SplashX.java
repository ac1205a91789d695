/*
 * Prints a startup banner, fixed credit lines and the two version values to the console through
 * LogManager. splash reads the versions from the loaded settings through ConfigLoader, so it shows
 * what Settings.yml holds, not the expected values given to the constructors. It needs a
 * ConfigLoader that has already loaded its settings.
 */
package site.lorrira.cocovaults.config;

import site.lorrira.cocovaultslite.internal.LogManager;

public class SplashX {

    private final LogManager logManager;

    private final ConfigLoader configLoader;

    public SplashX(LogManager logManager, ConfigLoader configLoader) {
        this.logManager = logManager;
        this.configLoader = configLoader;
    }

    public void splash() {
        // Taken from the file: after a version migration these equal the expected values, and a
        // missing key gives null, which string concatenation prints as the text null.
        String PluginVersion = configLoader.getVersion();
        String ConfigVersion = configLoader.getConfigVersion();

        logManager.resetLog("");
        // Banner rows are logged as literal strings built from Unicode block characters; their
        // spacing forms the drawing, so any edit must keep each row aligned with the others.
        logManager.logInfo("  \u2584\u2584\u2584\u2584\u2584\u2584\u2584 \u2584\u2584\u2584\u2584\u2584\u2584\u2584 \u2584\u2584\u2584\u2584\u2584\u2584\u2584 \u2584\u2584\u2584\u2584\u2584\u2584\u2584    \u2584\u2584   \u2584\u2584 \u2584\u2584\u2584\u2584\u2584\u2584 \u2584\u2584   \u2584\u2584 \u2584\u2584\u2584     \u2584\u2584\u2584\u2584\u2584\u2584\u2584 \u2584\u2584\u2584\u2584\u2584\u2584\u2584 ");
        logManager.logInfo(" \u2588       \u2588       \u2588       \u2588       \u2588  \u2588  \u2588 \u2588  \u2588      \u2588  \u2588 \u2588  \u2588   \u2588   \u2588       \u2588       \u2588");
        logManager.logInfo(" \u2588       \u2588   \u2584   \u2588       \u2588   \u2584   \u2588  \u2588  \u2588\u2584\u2588  \u2588  \u2584   \u2588  \u2588 \u2588  \u2588   \u2588   \u2588\u2584     \u2584\u2588  \u2584\u2584\u2584\u2584\u2584\u2588");
        logManager.logInfo(" \u2588     \u2584\u2584\u2588  \u2588 \u2588  \u2588     \u2584\u2584\u2588  \u2588 \u2588  \u2588  \u2588       \u2588 \u2588\u2584\u2588  \u2588  \u2588\u2584\u2588  \u2588   \u2588     \u2588   \u2588 \u2588 \u2588\u2584\u2584\u2584\u2584\u2584 ");
        logManager.logInfo(" \u2588    \u2588  \u2588  \u2588\u2584\u2588  \u2588    \u2588  \u2588  \u2588\u2584\u2588  \u2588  \u2588       \u2588      \u2588       \u2588   \u2588\u2584\u2584\u2584  \u2588   \u2588 \u2588\u2584\u2584\u2584\u2584\u2584  \u2588");
        logManager.logInfo(" \u2588    \u2588\u2584\u2584\u2588       \u2588    \u2588\u2584\u2584\u2588       \u2588   \u2588     \u2588\u2588  \u2584   \u2588       \u2588       \u2588 \u2588   \u2588  \u2584\u2584\u2584\u2584\u2584\u2588 \u2588");
        logManager.logInfo(" \u2588\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2588\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2588\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2588\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2588    \u2588\u2584\u2584\u2584\u2588 \u2588\u2584\u2588 \u2588\u2584\u2584\u2588\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2588\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2588 \u2588\u2584\u2584\u2584\u2588 \u2588\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2588");
        logManager.logInfo(" ");
        logManager.resetLog("");

        // Fixed credit lines, logged the same way on every call regardless of settings.
        logManager.green(" -- FREE RESOURCE -- ");
        logManager.logSuccess("Created in ExampleStudio - Plugin Development");
        logManager.logSuccess("Developer: ExampleDev");
        logManager.logSuccess("Docs: https://wiki.studio.example");
        logManager.logSuccess("Discord: https://discord.studio.example");
        logManager.logSuccess("Contributors: ExampleStudio");
        // These yellow lines show the file's values, so a stale Settings.yml shows up here unless
        // it has been migrated first.
        logManager.yellow("Config Version: " + ConfigVersion);
        logManager.yellow("Plugin Version: " + PluginVersion);
        logManager.resetLog("");

    }

}
