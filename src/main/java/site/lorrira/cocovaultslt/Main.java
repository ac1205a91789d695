/*
 * Plugin entry point that wires the vault subsystem together. The constructor builds logging,
 * config, splash, version and update helpers. onEnable creates storage before the vault core, then
 * hands the same config and storage to the command handler and listeners and registers them. A
 * repeating task reads the shared playerLastActivity map and closes vault views for players idle
 * ten seconds or more. onDisable asks the vault core to save every online player's vaults and
 * blocks until all those saves finish.
 */
package site.lorrira.cocovaultslt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import site.lorrira.cocovaultslite.config.UpdateChecker;
import site.lorrira.cocovaultslt.commands.CocoCommands;
import site.lorrira.cocovaultslt.config.ConfigLoader;
import site.lorrira.cocovaultslt.config.SplashX;
import site.lorrira.cocovaultslt.config.VersionLoader;
import site.lorrira.cocovaultslt.internal.LogManager;
import site.lorrira.cocovaultslt.listeners.InventoryListener;
import site.lorrira.cocovaultslt.listeners.PlayerConnectionListener;
import site.lorrira.cocovaultslt.plugin.CocoVaults;
import site.lorrira.cocovaultslt.storage.StorageManager;
import site.lorrira.cocovaultslt.storage.YAMLStorageManager;

public class Main extends JavaPlugin {
    public static String ConfigVersion = "1.1"; // The current version of the config
    public static String PluginVersion = "1.1.3";
    public LogManager logManager;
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
     * Last activity time per player in epoch milliseconds, compared against
     * System.currentTimeMillis by the inactivity task; a player with no entry is never closed by
     * that task.
     */
    public Map<UUID, Long> playerLastActivity = new HashMap<>();

    /**
     * Helpers that need no storage are built here, before the server enables the plugin;
     * configLoader must be assigned before SplashX and VersionLoader, which take it as an
     * argument.
     */
    public Main() {
        this.logManager = new LogManager(this);
        this.configLoader = new ConfigLoader(this, logManager, ConfigVersion, PluginVersion);
        this.splashX = new SplashX(logManager, configLoader);
        this.versionLoader = new VersionLoader(this, configLoader, logManager, ConfigVersion);
        this.updateChecker = new UpdateChecker(this, 118484);
    }

    @Override
    public void onEnable() {
        long startMS = System.currentTimeMillis();
        // Storage must exist before CocoVaults, CocoCommands and InventoryListener are built
        // below, since each receives storageManager. The inactivity task refers to cocoVaults,
        // which is assigned later in this method; its first run is 20 ticks away, so the field is
        // set by then.
        initializeStorage();
        startInactivityCheckTask();
        splashX.splash();
        versionLoader.versionTester();

        this.cocoVaults = new CocoVaults(this, configLoader, storageManager);
        this.cocoCommands = new CocoCommands(this, configLoader, cocoVaults, storageManager);
        this.inventoryListener = new InventoryListener(this, configLoader, cocoVaults, storageManager);
        this.playerConnectionListener = new PlayerConnectionListener(this, cocoVaults);

        getCommand("cocovaults").setExecutor(cocoCommands);
        getCommand("cocovaults").setTabCompleter(cocoCommands);

        getServer().getPluginManager().registerEvents(cocoVaults, this);
        getServer().getPluginManager().registerEvents(inventoryListener, this);
        getServer().getPluginManager().registerEvents(playerConnectionListener, this);

        // The result arrives through a callback; a version string equal to the running one (case
        // ignored) counts as current, and any other string is reported as an available update.
        updateChecker.getVersion(version -> {
            if (this.getDescription().getVersion().equalsIgnoreCase(version)) {
                logManager.logInfo("You are running the latest version of the plugin!");
            } else {
                logManager.logVoid("");
                logManager.logInfo("A new version of CocoVaults Lite is available! Visit:");
                logManager.spigot("https://www.spigotmc.org/resources/%E2%9C%94%EF%B8%8F-cocovaults-lite-%E2%AD%90.118484/");
                logManager.modrinth("https://modrinth.com/plugin/cocovaults-lite");
                logManager.hangar("https://hangar.papermc.io/PluginAuthor/CocoVaults-Lite");
                logManager.logVoid("");
            }
        });

        long stopMS = System.currentTimeMillis();
        logManager.logSuccess("Plugin loaded on " + (stopMS - startMS) + "ms");
    }

    private void initializeStorage() {
        this.storageManager = new YAMLStorageManager(this, configLoader);
    }

    private void startInactivityCheckTask() {

        // Runs on the main thread every 20 ticks (about once per second), first after a 20-tick
        // delay. A player is closed out when at least 10000 ms have passed since their last
        // recorded activity and they are viewing a vault; e.g. last activity 1000 and current time
        // 11000 give 10000, which triggers the close.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            long currentTime = System.currentTimeMillis();
            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID playerUUID = player.getUniqueId();
                if (playerLastActivity.containsKey(playerUUID)) {
                    long lastActivityTime = playerLastActivity.get(playerUUID);
                    if (currentTime - lastActivityTime >= 10000) {
                        if (cocoVaults.isPlayerViewingVault(player)) {
                            // The close and message are deferred with runTask, so they happen on a
                            // later tick rather than while the loop is iterating the online
                            // players.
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
        // One future per online player is collected so every save is started before any of them is
        // awaited.
        List<CompletableFuture<Void>> saveFutures = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            saveFutures.add(cocoVaults.saveVaultForPlayer(player.getUniqueId()));
        }

        // allOf completes once every save has completed; join blocks shutdown until then and
        // rethrows any save failure wrapped in a CompletionException, which is logged here instead
        // of aborting the disable.
        CompletableFuture<Void> allSaves = CompletableFuture.allOf(saveFutures.toArray(new CompletableFuture[0]));
        try {
            allSaves.join();
        } catch (Exception e) {
            logManager.red("Error trying to save global data:");
            e.printStackTrace();
        }


    }
}
