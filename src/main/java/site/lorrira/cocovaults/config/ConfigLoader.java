/*
 * Loads Settings.yml from the plugin data folder into a shared YAML configuration and turns its
 * entries into chat-ready text, permission strings and an item blacklist. Construction runs
 * reloadConfig at once. That call writes the bundled default file if none exists, creates the
 * OldConfig and Error folders and parses the file; a failed parse is backed up to Error through
 * handleConfigError before the file is loaded again. migrateConfig copies in any keys the bundled
 * default has and the file lacks, then stamps both version keys and saves. Message getters parse
 * MiniMessage tags and return legacy section-sign text, falling back to a placeholder and a logged
 * report when a key is absent.
 */
package site.lorrira.cocovaults.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

import site.lorrira.cocovaults.Main;
import site.lorrira.cocovaultslite.internal.LogManager;

public class ConfigLoader {

    /**
     * Expected versions passed to the constructor. They are static, so every instance and
     * migrateConfig see the values from the last construction, unlike the file's own values read
     * by getConfigVersion and getVersion.
     */
    public static String configVersion;
    public static String pluginVersion;
    /**
     * Static and shared by all instances; each reloadConfig replaces both, and every getter reads
     * whichever settings object was loaded last.
     */
    private static FileConfiguration settings;
    private static File settingsFile;
    /** Set while a failed load is handled, so a reload that fails again ends there. */
    private boolean handlingConfigError;
    private final Main main;
    private final LogManager logManager;
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * The static version fields are set before reloadConfig so they are in place as soon as
     * settings are loaded.
     */
    public ConfigLoader(Main main, LogManager logManager, String configVersion, String pluginVersion) {
        this.main = main;
        this.logManager = logManager;
        ConfigLoader.configVersion = configVersion;
        ConfigLoader.pluginVersion = pluginVersion;
        reloadConfig();
    }

    /**
     * Writes the in-memory settings back to settingsFile; it returns false on an IOException after
     * logging it, so callers can skip their success message.
     */
    private boolean saveConfig() {
        try {
            settings.save(settingsFile);
            main.getLogger().info("Configuration saved successfully.");
            return true;
        } catch (IOException e) {
            main.getLogger().severe("Error saving configuration: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The file is resolved on each call, so a deleted Settings.yml is recreated from the bundled
     * resource on the next reload.
     */
    public void reloadConfig() {
        settingsFile = new File(main.getDataFolder(), "Settings.yml");
        if (!settingsFile.exists()) {
            main.saveResource("Settings.yml", false);
            main.getLogger().info("Settings.yml file created by default.");
        }
        File oldConfigDir = new File(main.getDataFolder(), "OldConfig");
        if (!oldConfigDir.exists()) {
            oldConfigDir.mkdirs();
            main.getLogger().info("OldConfig directory created.");
        }
        File errorConfigDir = new File(main.getDataFolder(), "Error");
        if (!errorConfigDir.exists()) {
            errorConfigDir.mkdirs();
            main.getLogger().info("Error directory created.");
        }
        logManager.resetLog("");
        logManager.logSuccess("Loading configuration file...");
        try {
            settings = YamlConfiguration.loadConfiguration(settingsFile);
            // Reloads the plugin's own config.yml as well; that is separate from settings, which
            // is read only from Settings.yml.
            main.reloadConfig();
            logManager.logSuccess("Configuration file loaded successfully.");
            logManager.resetLog("");
        } catch (Exception error) {

            logManager.red("---------- Configuration Error ----------");
            logManager.resetLog("");
            logManager.red("Error loading the configuration file:");
            logManager.resetLog("");
            logManager.red("Error Code:");
            logManager.red("Failed to load the plugin configuration.");
            logManager.red("I recommend reviewing the configuration before reloading.");
            logManager.resetLog("");
            logManager.red("----------------------------------------");
            logManager.resetLog("");
            logManager.logError("Java Error:", error.toString());

            // The flag is cleared after handling returns, so each outer reload gets at most one
            // backup-and-retry, while the nested reload inside handleConfigError stops here.
            if (!handlingConfigError) {
                handlingConfigError = true;
                handleConfigError(errorConfigDir);
                handlingConfigError = false;
            }

        } finally {
            // Runs on success and failure alike, so settings is re-read from whatever Settings.yml
            // holds after any backup and retry.
            settings = YamlConfiguration.loadConfiguration(settingsFile);
        }
    }

    public void handleConfigError(File targetDir) {
        // Fourteen digits from year down to second; two backups in the same second get the same
        // name, and the second copy replaces the first because FileWriter truncates an existing
        // file.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File targetFile = new File(targetDir, "ErrorConfig_" + timestamp + ".yml");
        // If copying throws, the catch is reached before saveResource and reloadConfig run, so the
        // loaded settings stay as they were.
        try {
            copyFile(settingsFile, targetFile); // Copy the erroneous file
            main.saveResource("Settings.yml", false); // Write the default settings file if it is missing
            reloadConfig(); // Reload the configuration
            main.getLogger().info("Configuration error handled and a backup copy created at ErrorConfig_" + timestamp + ".yml");
        } catch (IOException e) {
            main.getLogger().severe("Error handling configuration error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies one character at a time through a reader and writer using the platform default
     * charset; try-with-resources closes both even when a read or write throws, and the exception
     * still reaches the caller.
     */
    public void copyFile(File source, File dest) throws IOException {
        try (FileReader fileReader = new FileReader(source); FileWriter fileWriter = new FileWriter(dest)) {
            int read;
            while ((read = fileReader.read()) != -1) {
                fileWriter.write(read);
            }
        }
    }

    public void migrateConfig() {
        // A null resource throws IllegalStateException, which the IOException catch does not
        // handle, so it leaves migrateConfig and reaches the caller.
        try (InputStream inputStream = main.getResource("Settings.yml")) {
            if (inputStream == null) {
                throw new IllegalStateException("Default Settings.yml file not found in the plugin JAR.");
            }

            FileConfiguration newConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(inputStream));

            // Only fills gaps: values already in the user's file are kept, and the added keys take
            // their values from the bundled defaults.
            checkAndAddMissingKeys(newConfig, settings);

            // Ensure that the version parameters are updated
            settings.set("Config-Version", configVersion);
            settings.set("Plugin-Version", pluginVersion);

            // Success is logged only when saveConfig returned true; saveConfig has already logged
            // its own failure.
            if (saveConfig()) {
                main.getLogger().info("Configuration migrated successfully to the new version.");
            }
        } catch (IOException e) {
            main.getLogger().severe("Error migrating configuration: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * getKeys(true) walks every nested path, sections included. Example: the defaults hold
     * Messages.Prefix and Messages.Reload, and the user file holds only Messages.Prefix; Messages
     * and Messages.Prefix are found and skipped, while Messages.Reload is copied across and a
     * warning names it.
     */
    private void checkAndAddMissingKeys(FileConfiguration sourceConfig, FileConfiguration targetConfig) {
        for (String key : sourceConfig.getKeys(true)) {
            if (!targetConfig.contains(key)) {
                targetConfig.set(key, sourceConfig.get(key));
                main.getLogger().warning("Missing key added to configuration: " + key);
            }
        }
    }


    /**
     * Writes the logged report for a missing key; callers still decide what value to return.
     */
    private void notKey(String path) {
        logManager.red("---------- Key Not Found ----------");
        logManager.resetLog(" ");
        logManager.red("A key from the YAML file was not found:");
        logManager.resetLog(" ");
        logManager.red("Error Code:");
        logManager.red("The key " + path + " was not found.");
        logManager.resetLog(" ");
        logManager.red("----------------------------------");
        logManager.resetLog(" ");
    }

    /**
     * Reads the version stored in the file, which VersionLoader compares with the expected static
     * value.
     */
    public String getConfigVersion() {
        return settings.getString("Config-Version");
    }

    public String getVersion() {
        return settings.getString("Plugin-Version");
    }

    /**
     * Prefix and message are joined before MiniMessage parsing, so they are parsed as one string.
     * A missing prefix and a missing message both end in the catch, which reports path and returns
     * a red placeholder instead of null.
     */
    @NotNull
    public String getPrefixedMessage(String path) {
        try {
            String prefix = Objects.requireNonNull(settings.getString("Messages.Prefix"));
            String message = Objects.requireNonNull(settings.getString("Messages." + path), "The key " + path + " was not found.");
            Component component = miniMessage.deserialize(prefix + message);
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (NullPointerException e) {
            notKey(path);
            Component component = miniMessage.deserialize("<red>The key was not found: " + path + "</red>");
            return LegacyComponentSerializer.legacySection().serialize(component);
        }
    }

    /**
     * Same as getPrefixedMessage without the prefix; a missing key logs a report and yields the
     * red placeholder text.
     */
    @NotNull
    public String getMessage(String path) {
        try {
            String message = Objects.requireNonNull(settings.getString("Messages." + path), "The key " + path + " was not found.");
            Component component = miniMessage.deserialize(message);
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (NullPointerException e) {
            notKey(path);
            Component component = miniMessage.deserialize("<red>The key was not found: " + path + "</red>");
            return LegacyComponentSerializer.legacySection().serialize(component);
        }
    }

    /**
     * Unlike the message getters, a missing GUIs entry returns an empty string without logging
     * anything.
     */
    @NotNull
    public String getGuiName(String path) {
        try {
            String guiName = Objects.requireNonNull(settings.getString("GUIs." + path));
            Component component = miniMessage.deserialize(guiName);
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Returned raw, without MiniMessage parsing; a missing key is reported twice in the log and
     * yields an empty permission string.
     */
    @NotNull
    public String getPermission(String path) {
        try {
            return Objects.requireNonNull(settings.getString("Plugin-Permissions." + path));
        } catch (NullPointerException e) {
            notKey(path);
            logManager.red("Permission set to \"\", please fix the error as soon as possible: " + path);
            return "";
        }
    }

    /**
     * Matches the Material enum name, such as DIAMOND_SWORD, exactly and case-sensitively against
     * Item-BlackList; with no such list getStringList gives an empty list and nothing is
     * blacklisted.
     */
    public boolean isBlacklisted(Material material) {
        List<String> blacklist = settings.getStringList("Item-BlackList");
        return blacklist.contains(material.name());
    }
}
