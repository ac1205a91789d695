/*
 * Loads Settings.yml from the plugin data folder into a static configuration shared by every
 * instance, and turns its entries into the strings, permissions and blacklist checks the rest of
 * the plugin reads. Construction stores the expected versions and runs reloadConfig, so settings
 * is loaded before any getter is called. When loading throws, handleConfigError copies the file
 * into the Error folder and reloads once more. VersionLoader uses the same method for outdated
 * files before migrateConfig fills in keys from the bundled defaults. Message getters turn
 * MiniMessage markup into legacy section-sign codes and fall back to a logged placeholder when a
 * key is missing.
 */
package site.lorrira.cocovaultslt.config;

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

import site.lorrira.cocovaultslt.Main;
import site.lorrira.cocovaultslt.internal.LogManager;

public class ConfigLoader {

    public static String configVersion;
    public static String pluginVersion;

    private static FileConfiguration settings;
    private static File settingsFile;
    /** Set while a failed load is handled, so a reload that fails again ends there. */
    private boolean handlingConfigError;

    private final Main main;
    private final LogManager logManager;
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ConfigLoader(Main main, LogManager logManager, String configVersion, String pluginVersion) {
        this.main = main;
        this.logManager = logManager;
        ConfigLoader.configVersion = configVersion;
        ConfigLoader.pluginVersion = pluginVersion;
        reloadConfig();
    }

    /**
     * Writes the in-memory settings over Settings.yml; an IOException is only printed, so callers
     * cannot tell that a save failed.
     */
    private void saveConfig() {
        try {
            settings.save(settingsFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void reloadConfig() {
        settingsFile = new File(main.getDataFolder(), "Settings.yml");

        if (!settingsFile.exists()) {
            // With replace false, Bukkit writes the bundled default only when no file exists,
            // leaving a user's file untouched.
            this.main.saveResource("Settings.yml", false);
        }

        // OldConfig receives the copies VersionLoader archives, and Error receives copies made
        // after a failed load.
        File oldConfigDir = new File(main.getDataFolder(), "OldConfig");
        if (!oldConfigDir.exists()) {
            oldConfigDir.mkdirs();
        }

        File errorConfigDir = new File(main.getDataFolder(), "Error");
        if (!errorConfigDir.exists()) {
            errorConfigDir.mkdirs();
        }

        this.logManager.resetLog("");
        this.logManager.logSuccess("Loading Settings File...");

        try {
            settings = YamlConfiguration.loadConfiguration(settingsFile);
            this.main.reloadConfig();
            this.logManager.logSuccess("Settings file loaded successfully");
            this.logManager.resetLog("");
        } catch (Exception error) {
            this.logManager.red("---------- Config Error ----------");
            this.logManager.resetLog("");
            this.logManager.red("Error loading configuration file:");
            this.logManager.resetLog("");
            this.logManager.red("Error Code:");
            this.logManager.red("Error loading plugin configuration");
            this.logManager.red("I recommend analyzing the configuration");
            this.logManager.red("before loading it again.");
            this.logManager.resetLog("");
            this.logManager.red("---------------------------------");
            this.logManager.resetLog("");
            this.logManager.logError("Java Error:", error.toString());

            // Archives the current file and reloads once; the finally block below runs after that
            // nested reload has finished.
            if (!handlingConfigError) {
                handlingConfigError = true;
                handleConfigError(errorConfigDir);
                handlingConfigError = false;
            }
        } finally {
            // Runs after success, after failure and after any nested reload, so settings ends as a
            // fresh read of the file as it stands at that point.
            settings = YamlConfiguration.loadConfiguration(settingsFile);
        }
    }

    public void handleConfigError(File targetDir) {
        // The name has one-second resolution; two copies in the same second share it, and
        // FileWriter's truncation keeps only the later one.
        File targetFile = new File(targetDir, "ErrorConfig_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".yml");

        try {
            copyFile(settingsFile, targetFile);

            // With replace false this restores the bundled file only if Settings.yml has gone
            // missing; otherwise the same file is reloaded.
            this.main.saveResource("Settings.yml", false);

            // When this handles a failed load, a failure of this reload is only logged
            // (handlingConfigError).
            reloadConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one character at a time in the default charset; dest is created or truncated, and
     * both streams close even when a read or write throws.
     */
    public void copyFile(File source, File dest) throws IOException {
        try (FileReader fileReader = new FileReader(source);
             FileWriter fileWriter = new FileWriter(dest)) {

            int c;
            while ((c = fileReader.read()) != -1) {
                fileWriter.write(c);
            }
        }
    }

    public void migrateConfig() {
        try (InputStream inputStream = this.main.getResource("Settings.yml")) {

            // A missing bundled file raises an IllegalStateException, which the IOException
            // handler below does not catch.
            if(inputStream == null) {
                throw new IllegalStateException("Default settings.yml not found in the plugin jar");
            }

            FileConfiguration newConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(inputStream));

            // Existing values win. Example: a bundled file with Messages.Prefix and
            // Messages.Saved-Vault, against a user file holding only Messages.Prefix, adds just
            // Messages.Saved-Vault.
            checkAndAddMissingKeys(newConfig, settings);

            settings.set("Config-Version", configVersion);
            settings.set("Plugin-Version", pluginVersion);

            saveConfig();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getKeys(true) lists sections as well as leaves, so a missing section is copied whole and its
     * children then count as present; keys found only in the target stay.
     */
    private void checkAndAddMissingKeys(FileConfiguration sourceConfig, FileConfiguration targetConfig) {
        for (String key : sourceConfig.getKeys(true)) {
            if (!targetConfig.contains(key)) {
                targetConfig.set(key, sourceConfig.get(key));
            }
        }
    }

    private void notKey(String path) {
        this.logManager.red("---------- Key not found ----------");
            this.logManager.resetLog(" ");
            this.logManager.red("A YAML file key was not found:");
            this.logManager.resetLog(" ");
            this.logManager.red("Error Code:");
            this.logManager.red("The key " + path + " was not found");
            this.logManager.resetLog(" ");
            this.logManager.red("---------------------------------");
            this.logManager.resetLog(" ");
    }

    /**
     * Null when the key is absent, which VersionLoader's comparison treats as an outdated config.
     */
    public String getConfigVersion() {
        return settings.getString("Config-Version");
    }

    public String getVersion() {
        return settings.getString("Plugin-Version");
        }

    public @NotNull String getPrefixedMessage(String path) {
        try {
            // A missing prefix or message throws NullPointerException into the fallback, whose
            // notice names only the message path.
            String prefix = Objects.requireNonNull(settings.getString("Messages.Prefix"));
            String message = Objects.requireNonNull(settings.getString("Messages." +  path), "No Key Found " + path);

            Component component = miniMessage.deserialize(prefix + message);
            // Legacy section-sign codes give a plain String usable by sendMessage and by inventory
            // titles.
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (NullPointerException e) {
            notKey(path);
            Component component = miniMessage.deserialize("<red>No Key found: " + path + "</red>");
            return LegacyComponentSerializer.legacySection().serialize(component);
        }
    }

    public @NotNull String getMessage(String path) {
        try {
            String message = Objects.requireNonNull(settings.getString("Messages." +  path), "No Key Found " + path);
            Component component = miniMessage.deserialize(message);
            return LegacyComponentSerializer.legacySection().serialize(component);
            } catch (NullPointerException e) {
                notKey(path);
                Component component = miniMessage.deserialize("<red>No Key found: " + path + "</red>");
                return LegacyComponentSerializer.legacySection().serialize(component);
            }
    }

    public @NotNull String getGuiName(String path) {
        try {
            // Unlike the message getters, a missing GUI name returns an empty title without
            // logging.
            String guiName = Objects.requireNonNull(settings.getString("GUIs." + path));
            Component component = miniMessage.deserialize(guiName);
            return LegacyComponentSerializer.legacySection().serialize(component);
            } catch (NullPointerException e) {
        return "";
        }
    }

    /**
     * A missing node is logged and returned as an empty string instead of throwing.
     */
    public @NotNull String getPermission(String path) {
        try{
        return Objects.requireNonNull(settings.getString("Plugin-Permissions." + path));
        } catch (NullPointerException e) {
            notKey(path);
            this.logManager.red("Permission set to \" \", fix the error as soon as posible " + path);
        return  "";
        }

    }

    /**
     * Compares against the exact enum name: an entry DIAMOND_SWORD blocks that item but
     * diamond_sword does not, and a missing list blocks nothing.
     */
    public boolean isBlacklisted(Material material) {
        List<String> blacklist = settings.getStringList("Item-BlackList");
        return blacklist.contains(material.name());
    }

}
