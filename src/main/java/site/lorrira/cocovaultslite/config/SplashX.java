/*
 * Prints a startup banner to the log through LogManager: a block-letter logo, then credit lines,
 * then the configuration and plugin versions. Both versions come from ConfigLoader when splash
 * runs, so it must be called after the settings are loaded; a missing Config-Version or
 * Plugin-Version key prints as null through string concatenation. The constructor only stores its
 * two collaborators and produces no output.
 */
package site.lorrira.cocovaultslite.config;

import site.lorrira.cocovaultslite.internal.LogManager;

public class SplashX {

    private final LogManager logManager;
    private final ConfigLoader configLoader;

    public SplashX(LogManager logManager, ConfigLoader configLoader){
        this.logManager = logManager;
        this.configLoader = configLoader;
    }

    public void splash(){
        // Both values come from the current Settings.yml contents, not from the version strings
        // passed to the ConfigLoader constructor, and are read before any line is printed.
        String PluginVersion = configLoader.getVersion();
        String ConfigVersion = configLoader.getConfigVersion();
        logManager.resetLog("");
        logManager.logInfo("  ▄▄▄▄▄▄▄ ▄▄▄▄▄▄▄ ▄▄▄▄▄▄▄ ▄▄▄▄▄▄▄    ▄▄   ▄▄ ▄▄▄▄▄▄ ▄▄   ▄▄ ▄▄▄     ▄▄▄▄▄▄▄ ▄▄▄▄▄▄▄ ");
        logManager.logInfo(" █       █       █       █       █  █  █ █  █      █  █ █  █   █   █       █       █");
        logManager.logInfo(" █       █   ▄   █       █   ▄   █  █  █▄█  █  ▄   █  █ █  █   █   █▄     ▄█  ▄▄▄▄▄█");
        logManager.logInfo(" █     ▄▄█  █ █  █     ▄▄█  █ █  █  █       █ █▄█  █  █▄█  █   █     █   █ █ █▄▄▄▄▄ ");
        logManager.logInfo(" █    █  █  █▄█  █    █  █  █▄█  █  █       █      █       █   █▄▄▄  █   █ █▄▄▄▄▄  █");
        logManager.logInfo(" █    █▄▄█       █    █▄▄█       █   █     ██  ▄   █       █       █ █   █  ▄▄▄▄▄█ █");
        logManager.logInfo(" █▄▄▄▄▄▄▄█▄▄▄▄▄▄▄█▄▄▄▄▄▄▄█▄▄▄▄▄▄▄█    █▄▄▄█ █▄█ █▄▄█▄▄▄▄▄▄▄█▄▄▄▄▄▄▄█ █▄▄▄█ █▄▄▄▄▄▄▄█");
        logManager.logInfo(" ");
        logManager.resetLog("");
        logManager.logSuccess("Created in Northwind Forge - Plugin Development");
        logManager.logSuccess("Developer: SampleDev");
        logManager.logSuccess("Docs: https://wiki.northwind.example");
        logManager.logSuccess("Discord: https://discord.northwind.example");
        logManager.logSuccess("Contributors: Northwind Forge");
        logManager.yellow("Config Version: " + ConfigVersion);
        logManager.yellow("Plugin Version: " + PluginVersion);
        logManager.resetLog("");
    }

}
