/*
 * Boots a Bukkit vault plugin: field initializers build the logging, serialization, config,
 * splash, version and update helpers, and onEnable picks a YAML or JSON storage backend from
 * config, schedules three repeating main-thread tasks, then wires the vault core, commands and
 * listeners to that one storage manager. The tasks read cocoVaults and storageManager, which are
 * assigned during onEnable, and the shared playerLastActivity map. Startup aborts early if the
 * storage mode is unknown, and onDisable saves each online player's vault synchronously.
 */
package site.lorrira.cocovaultslite;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

import site.lorrira.cocovaultslite.commands.CocoCommands;
import site.lorrira.cocovaultslite.config.ConfigLoader;
import site.lorrira.cocovaultslite.config.SplashX;
import site.lorrira.cocovaultslite.config.UpdateChecker;
import site.lorrira.cocovaultslite.config.VersionLoader;
import site.lorrira.cocovaultslite.converters.PlayerVaultsXConverter;
import site.lorrira.cocovaultslite.internal.LogManager;
import site.lorrira.cocovaultslite.listener.InventoryListener;
import site.lorrira.cocovaultslite.listener.PlayerConnectionListener;
import site.lorrira.cocovaultslite.plugin.CocoVaults;
import site.lorrira.cocovaultslite.storage.JSONStorageManager;
import site.lorrira.cocovaultslite.storage.StorageManager;
import site.lorrira.cocovaultslite.storage.YAMLStorageManager;
import site.lorrira.cocovaultslite.util.InventorySerializer;

/**
 * Holds every subsystem in public fields so the other components, which receive this plugin
 * instance, can reach each other through it.
 */
public class Main extends JavaPlugin {

  // Versions
  public static String ConfigVersion = "1.2.2";
  public static String PluginVersion = "1.2.2";

  // Internal packages
  public LogManager logManager = new LogManager(this);
  /**
   * Field initializers run top to bottom, so logManager must stay declared above every helper that
   * takes it.
   */
  public InventorySerializer inventorySerializer = new InventorySerializer(this, logManager);

  // Storage
  public StorageManager storageManager;

  // Config management
  public ConfigLoader configLoader = new ConfigLoader(this, logManager, ConfigVersion, PluginVersion);
  
  // External packages
  public SplashX splashX = new SplashX(logManager, configLoader);
  /**
   * Receives the same ConfigVersion string as configLoader, so both compare against one expected
   * config version.
   */
  public VersionLoader versionLoader = new VersionLoader(this, configLoader, logManager, ConfigVersion);
  public UpdateChecker updateChecker = new UpdateChecker(this, 118484);
  
  // Core functionality
  public CocoVaults cocoVaults;
  public PlayerVaultsXConverter pvConvert = new PlayerVaultsXConverter(this);
  public CocoCommands cocoCommands;
  public InventoryListener inventoryListener;
  public PlayerConnectionListener playerConnectionListener;
  /**
   * Maps a player's UUID to a System.currentTimeMillis() timestamp; the inactivity task only acts
   * on players that have an entry here.
   */
  public Map<UUID, Long> playerLastActivity = new HashMap<>();
  
  @Override
  public void onEnable() {
    // Wall-clock start used to report the total enable time at the end.
    long startMS = System.currentTimeMillis();

    // Initialize the storage manager; an unsupported mode has disabled the plugin
    initializeStorage();
    // disablePlugin inside initializeStorage makes isEnabled() false, so nothing else is scheduled
    // or registered for a bad storage mode.
    if (!isEnabled()) {
      return;
    }

    // Start the vault permission check task
    startVaultPermissionCheckTask();

    // Start a task to remind server ops that YAML is deprecated if enabled
    startDeprecatedStorageWarningTask();
    
    // Start the player vault inactivity check task
    startInactivityCheckTask();
    
    splashX.splash();
    versionLoader.versionTester();
    
    // The tasks scheduled above already reference cocoVaults, but scheduled sync tasks only run on
    // later ticks, after onEnable has returned and this assignment has happened.
    cocoVaults = new CocoVaults(this, configLoader, logManager, storageManager);
    cocoCommands = new CocoCommands(this, configLoader, cocoVaults, storageManager);
    inventoryListener = new InventoryListener(this, configLoader, cocoVaults, storageManager);
    playerConnectionListener = new PlayerConnectionListener(this, cocoVaults);
    
    getCommand("cocovaults").setExecutor(cocoCommands);
    getCommand("cocovaults").setTabCompleter(cocoCommands);
    
    // CocoVaults doubles as an event listener, so it is registered alongside the two dedicated
    // listeners.
    getServer().getPluginManager().registerEvents(cocoVaults, this);
    getServer().getPluginManager().registerEvents(inventoryListener, this);
    getServer().getPluginManager().registerEvents(playerConnectionListener, this);
    
    // The fetched version is compared case-insensitively with the plugin.yml version; any string
    // that differs is reported as a new release.
    updateChecker.getVersion(version -> {
      if (this.getDescription().getVersion().equalsIgnoreCase(version)) {
        logManager.logInfo("You are running the latest version of the plugin!");
      } else {
        logManager.logVoid("");
        logManager.logInfo("A new version of CocoVaults is available! Visit:");
        logManager.spigot("https://downloads.example/go/spigot");
        logManager.polymart("https://downloads.example/go/polymart");
        logManager.builtByBit("https://downloads.example/go/builtbybit");
        logManager.logVoid("");
      }
    });

    long stopMS = System.currentTimeMillis();
    logManager.logSuccess("Plugin loaded on " + (stopMS - startMS) + "ms");
  }

   // Storage mode checker and manager
   private void initializeStorage() {
    // Matching ignores case, so "yaml" or "Json" in the config select the same backends.
    String storageMode = configLoader.getStorageMode();
    if (storageMode.equalsIgnoreCase("YAML")) {
      storageManager = new YAMLStorageManager(this, configLoader);
      logManager.logInfo("Storage mode: YAML");
    } else if (storageMode.equalsIgnoreCase("JSON")) {
      storageManager = new JSONStorageManager(this, configLoader);
      logManager.logInfo("Storage mode: JSON");
  } else {
      logManager.logError("Storage mode not supported: " + storageMode, "");
      getServer().getPluginManager().disablePlugin(this);
	  }
  }
  
  /**
   * Runs every 20 ticks (one second), starting one second after enable.
   */
  private void startInactivityCheckTask() {
    Bukkit.getScheduler().runTaskTimer(this, () -> {
      long currentTime = System.currentTimeMillis();
      for (Player player : Bukkit.getOnlinePlayers()) {
        UUID playerUUID = player.getUniqueId();
        if (playerLastActivity.containsKey(playerUUID)) {
          long lastActivityTime = playerLastActivity.get(playerUUID);
          // Elapsed time is in milliseconds, so 10000 means ten seconds: a last activity at 50000
          // ms and a current time of 60000 ms gives 10000, which closes the vault.
          if (currentTime - lastActivityTime >= 10000L && cocoVaults.isPlayerViewingVault(player)) {
            // Closing and messaging are deferred to a separate one-shot task on the next tick
            // rather than done inside the loop.
            Bukkit.getScheduler().runTask(this, () -> {
              player.closeInventory();
              player.sendMessage(configLoader.getPrefixedMessage("Vault-Closed-Due-To-Inactivity"));
            });
          }
        }
      }
    }, 20L, 20L);
  }
  
  // Task to check every 5 minutes if the player has permission to access a vault
  private void startVaultPermissionCheckTask() {
    Bukkit.getScheduler().runTaskTimer(this, () -> {
      for (Player player : Bukkit.getOnlinePlayers()) {
        // Recomputes each online player's vault allowance and caches it, so permission changes
        // apply within 6000 ticks (five minutes); the delay of 0 makes the first run happen on the
        // first tick after enable.
        int vaultCount = cocoVaults.calculatePlayerVaultCount(player);
        cocoVaults.setPlayerVaultCount(player.getUniqueId(), vaultCount);
      }
    }, 0, 6000);
  }

  // A task to remind server ops that YAML is deprecated every 30 minutes
  private void startDeprecatedStorageWarningTask() {
    long interval = 36000L; // 30 minutes in ticks (20 ticks = 1 second)

    // The first warning also waits the full interval, so none is shown right at startup.
    new BukkitRunnable() {
      @Override
      public void run() {
        // Checked on every run; with JSON storage the task keeps firing but sends nothing.
        if (!(storageManager instanceof YAMLStorageManager)) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
          // Operators receive the warning even without the admin permission node.
          if (player.isOp() || player.hasPermission("CocoVaults.Admin")) {
            String[] messageLines = {
              ChatColor.DARK_RED.toString() + ChatColor.BOLD + "\u00a1CAUTION! " + ChatColor.WHITE + "(" + ChatColor.AQUA + "CocoVaults" + ChatColor.WHITE + ")",
              ChatColor.RED + "Deprecated YAML Storage",
              ChatColor.RED + "It will be removed in future updates"
            };
            for (String line : messageLines) {
              player.sendMessage(line);
            }
          }
        }
      }
    }.runTaskTimer(this, interval, interval);
  }
  
  @Override
  public void onDisable() {
    // Nothing was loaded when an unsupported storage mode disabled the plugin during onEnable
    if (cocoVaults == null) {
      return;
    }
    for (Player player : Bukkit.getOnlinePlayers()) {
      // Uses the synchronous save because the plugin is shutting down and asynchronous work may
      // not finish.
      cocoVaults.saveVaultForPlayerSync(player.getUniqueId());
    }

    logManager.logInfo("CocoVaults has been disabled and all data has been saved.");
  }
}
