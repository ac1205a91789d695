/*
 * Builds the plugin's helper objects when the plugin object is created, then on enable wires
 * storage, the vault manager, the command handler and the listeners together, starts a
 * once-per-second inactivity check and asks for the latest published version. The
 * playerLastActivity map is shared state: the timer task reads it, but nothing in this file writes
 * to it. The order in onEnable matters, because storage must exist before CocoVaults is built and
 * CocoVaults must exist before the commands and listeners that receive it. On disable, each online
 * player's vault is saved through the synchronous save method.
 */
package site.lorrira.cocovaults;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import site.lorrira.cocovaults.commands.CocoCommands;
import site.lorrira.cocovaults.config.ConfigLoader;
import site.lorrira.cocovaults.config.SplashX;
import site.lorrira.cocovaultslite.config.UpdateChecker;
import site.lorrira.cocovaults.config.VersionLoader;
import site.lorrira.cocovaultslite.internal.LogManager;
import site.lorrira.cocovaults.listeners.InventoryListener;
import site.lorrira.cocovaults.listeners.PlayerConnectionListener;
import site.lorrira.cocovaults.plugin.CocoVaults;
import site.lorrira.cocovaults.storage.StorageManager;
import site.lorrira.cocovaults.storage.YAMLStorageManager;
import site.lorrira.cocovaults.util.InventorySerializer;

public class Main extends JavaPlugin {

    public static String ConfigVersion = "1.2";
    public static String PluginVersion = "1.2";

    public LogManager logManager;
    public InventorySerializer inventorySerializer;
    public StorageManager storageManager;
    public ConfigLoader configLoader;
    public SplashX splashX;
    public VersionLoader versionLoader;
    public UpdateChecker updateChecker;
    public CocoVaults cocoVaults;
    public CocoCommands cocoCommands;
    public InventoryListener inventoryListener;
    public PlayerConnectionListener playerConnectionListener;
    
    /**
     * Maps a player's UUID to a last-activity time in epoch milliseconds, compared with
     * System.currentTimeMillis(). A player with no entry is never closed by the inactivity check.
     */
    public Map<UUID, Long> playerLastActivity = new HashMap<>();

    /**
     * Builds only objects that do not need an enabled plugin, in dependency order: logManager
     * comes first because every later object takes it, and configLoader comes before splashX and
     * versionLoader, which take it.
     */
    public Main() {
        logManager = new LogManager(this);
        inventorySerializer = new InventorySerializer(logManager);
        configLoader = new ConfigLoader(this, logManager, ConfigVersion, PluginVersion);
        splashX = new SplashX(logManager, configLoader);
        versionLoader = new VersionLoader(this, configLoader, logManager, ConfigVersion);
        updateChecker = new UpdateChecker(this, 118484);
    }

    @Override
    public void onEnable() {
        long startMS = System.currentTimeMillis();

        initializeStorage();
        startInactivityCheckTask();
        splashX.splash();
        versionLoader.versionTester();

        cocoVaults = new CocoVaults(this, configLoader, storageManager);
        cocoCommands = new CocoCommands(this, configLoader, cocoVaults, storageManager);
        inventoryListener = new InventoryListener(this, configLoader, cocoVaults, storageManager);
        playerConnectionListener = new PlayerConnectionListener(this, cocoVaults);

        getCommand("cocovaults").setExecutor(cocoCommands);
        getCommand("cocovaults").setTabCompleter(cocoCommands);
        getServer().getPluginManager().registerEvents(cocoVaults, this);
        getServer().getPluginManager().registerEvents(inventoryListener, this);
        getServer().getPluginManager().registerEvents(playerConnectionListener, this);

        // The comparison ignores case, and any difference at all, even an older remote version, is
        // reported as a new version being available.
        updateChecker.getVersion(version -> {
            if (this.getDescription().getVersion().equalsIgnoreCase(version)) {
                logManager.logInfo("You are running the latest version of the plugin!");
            } else {
                logManager.logVoid("");
                logManager.logInfo("A new version of CocoVaults is available! Visit:");
                logManager.spigot("https://updates.example/go/spigot");
                logManager.polymart("https://updates.example/go/polymart");
                logManager.builtByBit("https://updates.example/go/builtbybit");
                logManager.logVoid("");
            }
        });
        long stopMS = System.currentTimeMillis();
        logManager.logSuccess("Plugin loaded in " + (stopMS - startMS) + "ms");
    }

    private void initializeStorage() {
        storageManager = new YAMLStorageManager(this, configLoader);
        logManager.logInfo("Storage mode: YAML");
    }

    private void startInactivityCheckTask() {
        // Runs every 20 ticks, after an initial 20-tick delay. With a last activity at 1000 ms and
        // a current time of 11000 ms, the gap is 10000, which meets the 10-second limit, so a
        // player still viewing a vault has it closed.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            long currentTime = System.currentTimeMillis();
            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID playerUUID = player.getUniqueId();
                if (playerLastActivity.containsKey(playerUUID)) {
                    long lastActivityTime = playerLastActivity.get(playerUUID);
                    if (currentTime - lastActivityTime >= 10000) {
                        if (cocoVaults.isPlayerViewingVault(player)) {
                            // Closing and messaging are queued as a separate task, so they run on
                            // a later tick rather than inside the loop over online players.
                            Bukkit.getScheduler().runTask(this, () -> {
                                player.closeInventory();
                                player.sendMessage(configLoader.getPrefixedMessage("Vault-Closed-Due-To-Inactivity"));
                            });
                        }
                    }
                }
            }
        }, 20L, 20L);
    }

    @Override
    public void onDisable() {
        // Only players still online are saved here; anyone who already left is not touched by this
        // loop.
        for (Player player : Bukkit.getOnlinePlayers()) {
            cocoVaults.saveVaultForPlayerSync(player.getUniqueId());
        }
    }
}
