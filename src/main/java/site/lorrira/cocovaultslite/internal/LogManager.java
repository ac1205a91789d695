package site.lorrira.cocovaultslite.internal;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * This class is utilized for dynamically changing the color of text being sent to the console.
 */
public class LogManager {

    /**
     * ANSI escape sequences embedded in the text so console output shows in colour.
     */
    private static final String CRED = "\u001B[31m"; // Red color for errors
    private static final String CCYAN = "\u001B[36m"; // Cyan color for general logging
    private static final String CGREEN = "\u001B[92m"; // Green color for success messages
    private static final String CYELLOW = "\u001B[33m"; // Yellow color for warnings
    private static final String CWHITE = "\u001B[37m"; // White color for neutral messages
    private static final String CRESET = "\u001B[0m"; // Reset color back to default
    private static final String CDARKGREEN = "\u001B[32m";
    /**
     * These use the 256-colour form "38;5;n", where n selects a palette index.
     */
    private static final String CMODRINTH = "\u001B[38;5;48m";
    private static final String CHANGAR = "\u001B[38;5;235m";
    private static final String CBUILTBYBIT = "\u001B[38;5;38m";
    private static final String CPOLYMART = "\u001B[38;5;43m";
    private static final String CSPIGOT = "\u001B[38;5;226m";

    /**
     * Messages go through this plugin's logger, so they carry its name.
     */
    private JavaPlugin main;

    public LogManager(JavaPlugin main) {
        this.main = main;
    }

    /**
     * Logs a message in red.
     *
     * @param Log The message to be logged in red.
     */
    public void red(String Log) {
        main.getLogger().info(CRED + Log + CRESET);
    }

    /**
     * Logs a message in yellow.
     *
     * @param Log The message to be logged in yellow.
     */
    public void yellow(String Log) {
        main.getLogger().info(CYELLOW + Log + CRESET);
    }

    /**
     * Logs a message in green.
     *
     * @param Log The message to be logged in green.
     */
    public void green(String Log) {
        main.getLogger().info(CGREEN + Log + CRESET);
    }

    /**
     * Logs an error with a header in white and error message in red.
     *
     * @param Log   The header message.
     * @param Error The error message.
     */
    public void logError(String Log, String Error) {
        // The header and the error are separate log records; only the second is at severe level.
        main.getLogger().info(CWHITE + Log + ":");
        main.getLogger().severe(CRED + Error + CRESET);
    }

    /**
     * Logs an informational message in cyan.
     *
     * @param Log The message to be logged in cyan.
     */
    public void logInfo(String Log) {
        main.getLogger().info(CCYAN + Log + CRESET);
    }

    /**
     * Logs a success message in green.
     *
     * @param Log The message to be logged in green.
     */
    public void logSuccess(String Log) {
        main.getLogger().info(CGREEN + Log + CRESET);
    }

    /**
     * Logs the message as a header in white and then as a warning in yellow.
     *
     * @param Log The warning message.
     */
    public void logWarning(String Log) {
        // The same text is written twice: once as a white info header and once at warning level.
        main.getLogger().info(CWHITE + Log + ":");
        main.getLogger().warning(CYELLOW + Log + CRESET);
    }

    /**
     * Logs a neutral message in white.
     *
     * @param Log The message to be logged in white.
     */
    public void logVoid(String Log) {
        main.getLogger().info(CWHITE + Log + CRESET);
    }

    /**
     * Logs a message after resetting the console color.
     *
     * @param Log The message to be logged in the default color.
     */
    public void resetLog(String Log) {
        // The reset comes first so that colour left by an earlier line does not carry into this
        // one.
        main.getLogger().info(CRESET + Log);
    }

    /**
     * Logs a message with a colored platform prefix.
     *
     * @param Log The platform-related message.
     */
    public void spigot(String Log) {
        // Only the platform name takes the platform colour; the message itself is white.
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
