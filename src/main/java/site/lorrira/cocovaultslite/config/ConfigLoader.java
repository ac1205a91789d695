/*
 * Loads Settings.yml from the plugin data folder into a static YAML configuration and serves typed
 * lookups from it, and keeps a per-player count of additional vaults in AdditionalVaults.json. The
 * constructor stores the two version strings, loads the settings, then reads the JSON file; the
 * settings must be loaded first because every getter reads the static settings object. A failed
 * load copies the file to a timestamped backup and reloads once. migrateConfig merges keys from
 * the bundled default file into the loaded settings and saves them. Message and GUI lookups turn
 * MiniMessage markup into legacy section-sign colour text.
 */
package site.lorrira.cocovaultslite.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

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
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.internal.LogManager;

public class ConfigLoader {

    private final Main main;
    private final LogManager logManager;
    /**
     * Static, so the values from the most recently constructed instance are what migrateConfig
     * writes as Config-Version and Plugin-Version.
     */
    public static String configVersion;
    public static String pluginVersion;
    /**
     * Static and replaced by each reloadConfig call, so every instance and every getter, including
     * the object handed out by getSettings, sees the most recently loaded file.
     */
    private static FileConfiguration settings;
    private static File settingsFile;
    /** Set while a failed load is handled, so a reload that fails again ends there. */
    private boolean handlingConfigError;
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final File additionalVaultsFile;
    /**
     * Holds a Users object mapping player UUID strings to counts; loadAdditionalVaultsData
     * replaces it and setAdditionalVaults changes it in place.
     */
    private JsonObject additionalVaultsData;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    //Cargar constructor config
    public ConfigLoader(Main main, LogManager logManager, String configVersion, String pluginVersion) {
        // Order matters: reloadConfig fills the static settings before anything reads them, and
        // the vault data is loaded afterwards; a missing AdditionalVaults.json is written at this
        // point.
        this.main = main;
        this.logManager = logManager;
        ConfigLoader.configVersion = configVersion;
        ConfigLoader.pluginVersion = pluginVersion;
        this.additionalVaultsFile = new File(main.getDataFolder(), "AdditionalVaults.json");
        reloadConfig();
        loadAdditionalVaultsData();
    }

    //Save a config file
    public boolean saveConfig(){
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

    //Load or reload a config file
    public void reloadConfig(){
        //Config creation
        settingsFile = new File(main.getDataFolder(), "Settings.yml");

        //Creation for config file
        if (!settingsFile.exists()){
            // With replace set to false this copies the bundled default, and it runs only because
            // the file is absent here.
            main.saveResource("Settings.yml", false);
            main.getLogger().info("Settings.yml file created by default.");
        }

        //Creation of folder for deprecated config
        File oldConfigDir = new File(main.getDataFolder(), "OldConfig");
        // OldConfig receives version backups and Error receives failed-load backups; both are
        // created up front so copyFile has a directory to write into.
        if (!oldConfigDir.exists()) {
            oldConfigDir.mkdirs();
            main.getLogger().info("OldConfig directory created.");
        }

        //Creation of folder for error config
        File errorConfigDir = new File(main.getDataFolder(), "Error");
        if (!errorConfigDir.exists()) {
            errorConfigDir.mkdirs();
            main.getLogger().info("Error directory created.");
        }

        //Log creation of file
        logManager.resetLog("");
        logManager.logSuccess("Loading configuration file...");

        try {
            //Try to reload the configFile
            settings = YamlConfiguration.loadConfiguration(settingsFile);
            main.reloadConfig();
            logManager.logSuccess("Configuration file loaded successfully.");
            logManager.resetLog("");
        }catch (Exception error){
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

            // handleConfigError writes a backup and then calls reloadConfig again, once.
            if (!handlingConfigError) {
                // handleConfigError calls reloadConfig again, and if that load also fails the set
                // flag stops a third attempt; clearing it afterwards lets a later reload retry.
                handlingConfigError = true;
                handleConfigError(errorConfigDir);
                handlingConfigError = false;
            }
        }finally {
            // Runs on both paths, so settings always ends as a fresh load of the current file,
            // even after the nested reload in handleConfigError has already set it.
            settings = YamlConfiguration.loadConfiguration(settingsFile);
        }
    }

    //Manage config errors
    public void handleConfigError(File errorConfigDir) {
        // Second-resolution timestamp, so a backup is named ErrorConfig_ followed by 14 digits;
        // two calls in the same second use the same name and the later copy replaces the earlier
        // one.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File errorConfigFile = new File(errorConfigDir, "ErrorConfig_" + timestamp + ".yml");

        try {
            //Copias el archivo Settings.yml
            copyFile(settingsFile, errorConfigFile);
            //Guarda el Settings.yml por defecto si no existe
            main.saveResource("Settings.yml", false);
            // When called from outside reloadConfig the flag is false, so a failing reload here
            // backs up into the Error directory and reloads once more. If copyFile throws,
            // saveResource and the reload are skipped and only the error is logged.
            reloadConfig();

            main.getLogger().info("Configuration error handled and a backup copy created at "
                    + "ErrorConfig_" + timestamp + ".yml");
        } catch (IOException e){
            main.getLogger().severe("Error handling configuration error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    //Copy a file character by character
    public void copyFile(File source, File dest) throws IOException{
        // Copies one char at a time through the platform default charset; dest is created or
        // truncated, and a missing source reaches the caller as an IOException.
        try (FileReader reader = new FileReader(source);
             FileWriter writer = new FileWriter(dest)) {
            int c;
            while ((c = reader.read()) !=-1){
                writer.write(c);
            }
        }
    }

    /**
     * The default file is read from the jar on each call. A missing resource throws
     * IllegalStateException, which the IOException catch does not handle, so it reaches the
     * caller. Keys are merged before the versions are stamped, so the stamps overwrite anything
     * the merge added for those two keys.
     */
    public void migrateConfig() {
        try (InputStream is = main.getResource("Settings.yml")) {
            if (is == null) {
                throw new IllegalStateException("Default Settings.yml file not found in the plugin JAR.");
            }

            // Load default config from the jar resource
            FileConfiguration newConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(is));

            // Check and add missing keys from new config to existing config
            checkAndAddMissingKeys(newConfig, settings);

            // Update plugin and config version in the existing config
            settings.set("Config-Version", ConfigLoader.configVersion);
            settings.set("Plugin-Version", ConfigLoader.pluginVersion);

            // Save updated config
            if (saveConfig()) {
                main.getLogger().info("Configuration migrated successfully to the new version.");
            }
        } catch (IOException e) {
            main.getLogger().severe("Error migrating configuration: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Walks every path of the default file, section paths included, and copies only those absent
     * from oldConfig, so user values are never overwritten and keys the default lacks are kept. A
     * missing section is copied whole at its own path, so its child paths are present too.
     */
    private void checkAndAddMissingKeys(FileConfiguration newConfig, FileConfiguration oldConfig) {
        for (String key : newConfig.getKeys(true)) {
            if (!oldConfig.contains(key)) {
                oldConfig.set(key, newConfig.get(key));
                main.getLogger().warning("Missing key added to configuration: " + key);
            }
        }
    }

    //Handle get keys from Config
    private void notKey(String key){
        // Only logs; each caller picks its own fallback value.
        logManager.red("---------- Key Not Found ----------");
        logManager.resetLog(" ");
        logManager.red("A key from the YAML file was not found:");
        logManager.resetLog(" ");
        logManager.red("Error Code:");
        logManager.red("The key " + key + " was not found.");
        logManager.resetLog(" ");
        logManager.red("----------------------------------");
        logManager.resetLog(" ");
    }

    /* --------------------------------------------------------- */
    /*      Sector donde se llaman cosas especificas del yml     */
    /* --------------------------------------------------------- */

    public String getConfigVersion(){return settings.getString("Config-Version");}
    /**
     * Like getConfigVersion, returns null when the key is absent, with no default applied.
     */
    public String getVersion() {
        return settings.getString("Plugin-Version");
    }

    /**
     * A null prefix or a null message raises NullPointerException, and both cases report the
     * requested key, even when Messages.Prefix was the missing one. Prefix and message are joined
     * before parsing, so a tag left open in the prefix carries into the message: prefix <red>[V]
     * with message Saved gives §c[V] Saved.
     */
    @NotNull
    public String getPrefixedMessage(String key) {
        try {
            String prefix = Objects.requireNonNull(settings.getString("Messages.Prefix"));
            String message = Objects.requireNonNull(settings.getString("Messages." + key), "The key " + key + " was not found.");
            Component component = miniMessage.deserialize(prefix + message);
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (NullPointerException npe) {
            notKey(key);
            Component component = miniMessage.deserialize("<red>The key was not found: " + key + "</red>");
            return LegacyComponentSerializer.legacySection().serialize(component);
        }
    }

    // Get a message without prefix
    @NotNull
    public String getMessage(String key) {
        // Same conversion as getPrefixedMessage without the prefix; a missing key is logged
        // through notKey and the red placeholder text is returned instead of null.
        try {
            String message = Objects.requireNonNull(settings.getString("Messages." + key), "The key " + key + " was not found.");
            Component component = miniMessage.deserialize(message);
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (NullPointerException npe) {
            notKey(key);
            Component component = miniMessage.deserialize("<red>The key was not found: " + key + "</red>");
            return LegacyComponentSerializer.legacySection().serialize(component);
        }
    }

    /**
     * Unlike the message getters, a missing GUI name returns an empty string without logging.
     */
    @NotNull
    public String getGuiName(String key){
        try {
            String guiName = Objects.requireNonNull(settings.getString("GUIs." + key));
            Component component = miniMessage.deserialize(guiName);
            return LegacyComponentSerializer.legacySection().serialize(component);
        } catch (NullPointerException npe) {
            return "";
        }
    }

    /**
     * Returns the raw string without MiniMessage parsing; a missing key is logged and yields an
     * empty permission string.
     */
    @NotNull
    public String getPermission(String key){
        try {
            return Objects.requireNonNull(settings.getString("Plugin-Permissions." + key));
        }catch (NullPointerException npe){
            notKey(key);
            logManager.red("Permission set to \"\", please fix the error as soon as possible: " + key);
            return "";
        }
    }

    /**
     * Falls back to YAML when Storage-Mode.Mode is absent.
     */
    public String getStorageMode() {
        return settings.getString("Storage-Mode.Mode", "YAML");
    }

    /**
     * Exact, case-sensitive match against the enum constant name, so entries must read like
     * DIAMOND; a missing list reads as empty and nothing is blacklisted.
     */
    public boolean isBlacklisted(Material material) {
        List<String> blacklist = settings.getStringList("Item-BlackList");
        return blacklist.contains(material.name());
    }

    /**
     * A missing file is created as {"Users":{}}. On a read error, or a file that is empty or not a
     * JSON object, the same empty structure is used in memory only and is not saved.
     */
    private void loadAdditionalVaultsData() {
        if (!additionalVaultsFile.exists()) {
            additionalVaultsData = new JsonObject();
            additionalVaultsData.add("Users", new JsonObject());
            saveAdditionalVaultsData();
        } else {
            try (JsonReader reader = new JsonReader(new FileReader(additionalVaultsFile))) {
                JsonParser parser = new JsonParser();
                // getAsJsonObject throws IllegalStateException when the top-level value is not an
                // object, which is why that type is caught below.
                additionalVaultsData = parser.parse(reader).getAsJsonObject();
            } catch (IOException | JsonParseException | IllegalStateException e) {
                main.getLogger().severe("Error loading AdditionalVaults.json: " + e.getMessage());
                additionalVaultsData = new JsonObject();
                additionalVaultsData.add("Users", new JsonObject());
            }
        }
    }

    /**
     * Rewrites the whole file, pretty-printed, from the in-memory object; a write error is only
     * logged, so memory can then hold changes the file lacks.
     */
    private void saveAdditionalVaultsData() {
        try (FileWriter writer = new FileWriter(additionalVaultsFile)) {
            gson.toJson(additionalVaultsData, writer);
        } catch (IOException e) {
            main.getLogger().severe("Error saving AdditionalVaults.json: " + e.getMessage());
        }
    }

    /**
     * A player without an entry counts as 0 additional vaults; a stored value is read with
     * getAsInt.
     */
    public int getAdditionalVaults(UUID playerUUID) {
        JsonObject users = additionalVaultsData.getAsJsonObject("Users");
        return users.has(playerUUID.toString()) ? users.get(playerUUID.toString()).getAsInt() : 0;
    }

    /**
     * Replaces any earlier count and saves the whole file on every call.
     */
    public void setAdditionalVaults(UUID playerUUID, int additionalVaults) {
        JsonObject users = additionalVaultsData.getAsJsonObject("Users");
        users.addProperty(playerUUID.toString(), additionalVaults);
        saveAdditionalVaultsData();
    }
    /**
     * Returns the shared static object itself, so changes made through it are written out by the
     * next saveConfig.
     */
    public FileConfiguration getSettings() {
        return settings;
    }

}
