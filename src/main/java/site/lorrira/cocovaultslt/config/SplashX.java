package site.lorrira.cocovaultslt.config;

import site.lorrira.cocovaultslt.internal.LogManager;

/**
 * Prints the startup banner. The versions shown are read from Settings.yml at call time.
 */
public class SplashX {

    private final LogManager logManager;
    private final ConfigLoader configLoader;

    public SplashX(LogManager logManager, ConfigLoader configLoader) {
        this.logManager = logManager;
        this.configLoader = configLoader;
    }

    public void splash() {
        // Either version prints as "null" when its key is absent from the file.
        String PluginVersion = configLoader.getVersion();
        String ConfigVersion = configLoader.getConfigVersion();
        logManager.resetLog("");
        logManager.logInfo("  ▄▄▄▄▄▄▄ ▄▄▄▄▄▄▄ ▄▄▄▄▄▄▄ ▄▄▄▄▄▄▄    ▄▄   ▄▄ ▄▄▄▄▄▄ ▄▄   ▄▄ ▄▄▄     ▄▄▄▄▄▄▄ ▄▄▄▄▄▄▄ ");
        logManager.logInfo(" █▄▄▄▄▄▄▄█▄▄▄▄▄▄▄█▄▄▄▄▄▄▄█▄▄▄▄▄▄▄█    █▄▄▄█ █▄█ █▄▄█▄▄▄▄▄▄▄█▄▄▄▄▄▄▄█ █▄▄▄█ █▄▄▄▄▄▄▄█");
        logManager.logInfo(" CocoVaults Lite");
        logManager.resetLog("");
        logManager.logWarning("Config Version: " + ConfigVersion);
        logManager.logWarning("Plugin Version: " + PluginVersion);
        logManager.resetLog("");
    }

}
