/*
 * Writes console lines through the plugin logger, wrapping each text in ANSI escape sequences that
 * choose a color. Every method logs at INFO level, so severity shows only through color. The
 * general methods end the line with a reset sequence. The platform methods print a colored
 * platform label followed by white text.
 */
package site.lorrira.cocovaultslt.internal;

import site.lorrira.cocovaultslt.Main;

public class LogManager {

    private static final String CRED = "\u001B[31m";
    private static final String CCYAN = "\u001B[36m";
    private static final String CGREEN = "\u001B[92m";
    private static final String CYELLOW = "\u001B[33m";
    private static final String CWHITE = "\u001B[37m";
    private static final String CRESET = "\u001B[0m";


    private static final String CDARKGREEN = "\u001B[32m";
    /**
     * These use 256-color escape sequences rather than the basic colors above.
     */
    private static final String CMODRINTH = "\u001B[38;5;48m";
    private static final String CHANGAR = "\u001B[38;5;235m";
    private static final String CBUILTBYBIT = "\u001B[38;5;38m";
    private static final String CPOLYMART = "\u001B[38;5;43m";
    private static final String CSPIGOT = "\u001B[38;5;226m";

    private Main main;

    public LogManager(Main main) {
        this.main = main;
    }


    // ---------- General Log Management

    public void red(String Log) {
        main.getLogger().info(CRED + Log + CRESET);
    }

    /**
     * Log and Error are joined with no separator, the first in red and the second in white.
     */
    public void logError(String Log, String Error) {
        main.getLogger().info(CRED + Log + CWHITE + Error + CRESET);
    }

    public void logInfo(String Log) {
        main.getLogger().info(CCYAN + Log + CRESET);
    }

    public void logSuccess(String Log) {
        main.getLogger().info(CGREEN + Log + CRESET);
    }

    public void logWarning(String Log) {
        main.getLogger().info(CYELLOW + Log + CRESET);
    }

    public void logVoid(String Log) {main.getLogger().info(CWHITE + Log + CRESET);}

    /**
     * The reset comes before the text, so the text prints in the console's default color; callers
     * pass an empty string to print a blank separator line.
     */
    public void resetLog(String Log) {
        main.getLogger().info(CRESET + Log);
    }

    // ---------- Publishing Platforms -----------

    public void spigot(String Log) {
        main.getLogger().info(CSPIGOT + "SpigotMC: " + CWHITE + Log);

    }

    public void polymart(String Log) {
        main.getLogger().info(CPOLYMART + "Polymart: " + CWHITE + Log);
    }

    public void modrinth(String Log) {
        main.getLogger().info(CMODRINTH + "Modrinth: " + CWHITE + Log);
    }

    public void hangar(String Log) {
        main.getLogger().info(CHANGAR + "Hangar: " + CWHITE + Log);
    }

    public void builtByBit(String Log) {
        main.getLogger().info(CBUILTBYBIT + "BuiltByBit: " + CWHITE + Log);
    }
}
