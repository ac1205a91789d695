/*
 * Keeps each player's vault inventories in memory, loads them from the StorageManager
 * asynchronously and saves them back, and serves them through a paged selection GUI whose buttons
 * carry NBT tags. playerVaults is the central store: a per-UUID array of inventories indexed by
 * zero-based vault number, which updateCache mirrors into inventoryCache and vaultIcons pairs with
 * one icon per index. Opening a vault needs the array to be loaded first, so the open paths fall
 * back to loadVaultForPlayer and retry on the main thread once it completes. openedVaults records
 * which vault each player has open, and reloads use it to keep that live inventory instead of the
 * stored copy. Admin views are separate copies, tracked with their owner and vault number so they
 * can be mapped back.
 */
package site.lorrira.cocovaultslite.plugin;

import com.cryptomorin.xseries.XMaterial;

import de.tr7zw.changeme.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.config.ConfigLoader;
import site.lorrira.cocovaultslite.internal.LogManager;
import site.lorrira.cocovaultslite.storage.StorageManager;
import site.lorrira.cocovaultslite.util.InventorySerializer;

/**
 * Registered as a Bukkit listener only for inventory clicks; all other entry points are public
 * methods called from elsewhere in the plugin.
 */
public class CocoVaults implements Listener {

    private final Main main;
    private final ConfigLoader configLoader;
    private final LogManager logManager;
    private StorageManager storageManager;

    private static final String NBT_KEY_VAULT_NUMBER = "vaultNumber";
    private static final String NBT_KEY_PREV_PAGE = "previousPage";
    private static final String NBT_KEY_NEXT_PAGE = "nextPage";

    /**
     * Per player, an array whose index is the zero-based vault number; loads replace the whole
     * array, while updatePlayerVault and deleteVault write into it in place.
     */
    private final Map<UUID, Inventory[]> playerVaults;
    /**
     * Per player, vault index to the icon shown in the selection GUI and passed to storage on
     * save.
     */
    private final Map<UUID, Map<Integer, ItemStack>> vaultIcons;
    /**
     * Selection GUIs keyed as "<uuid>_page_<n>"; isVaultGUI and isPluginInventory check membership
     * by value, so an inventory counts as a GUI only while it is stored here.
     */
    private final Map<String, Inventory> guiInventories;
    /**
     * Keyed by player name, the zero-based index of the vault that player currently has open; read
     * by keepOpenVault and isPlayerViewingVault.
     */
    private final Map<String, Integer> openedVaults;
    /**
     * Vault inventories opened by their own owner through openAndRegisterVault; admin copies go
     * into adminInventories instead.
     */
    private final CopyOnWriteArraySet<Inventory> openedInventories;
    /**
     * Filled only for admin copies, so getVaultNumber returns -1 for every other inventory.
     */
    private final ConcurrentHashMap<Inventory, Integer> inventoryVaultNumbers;
    /**
     * Maps an opened vault or admin copy back to the player who owns the vault.
     */
    private final ConcurrentHashMap<Inventory, Player> inventoryOwners;
    private final ConcurrentHashMap<Inventory, Boolean> adminInventories;

    /**
     * UUIDs of players who opened the selection GUI, added after the GUI is shown and cleared in
     * removeOpenedVault.
     */
    private final Set<UUID> guiOpenedVaults = ConcurrentHashMap.newKeySet();
    /**
     * Holds the same array references as playerVaults, so in-place writes to a vault show through
     * both maps.
     */
    private final ConcurrentHashMap<UUID, Inventory[]> inventoryCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ReentrantLock> inventoryLocks = new ConcurrentHashMap<>();
    /**
     * Last GUI page opened per player; getCurrentPage falls back to 1 when none is recorded.
     */
    public final Map<UUID, Integer> playerCurrentPages = new ConcurrentHashMap<>();

    /**
     * Written only through setPlayerVaultCount and emptied by clearAllCaches.
     */
    private final Map<UUID, Integer> playerVaultCounts = new HashMap<>();

    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public CocoVaults(Main main, ConfigLoader configLoader, LogManager logManager, StorageManager storageManager) {
        this.main = main;
        this.configLoader = configLoader;
        this.logManager = logManager;
        this.storageManager = storageManager;

        this.playerVaults = new ConcurrentHashMap<>();
        this.vaultIcons = new ConcurrentHashMap<>();
        this.guiInventories = new ConcurrentHashMap<>();
        this.openedVaults = new ConcurrentHashMap<>();
        this.openedInventories = new CopyOnWriteArraySet<>();
        this.inventoryVaultNumbers = new ConcurrentHashMap<>();
        this.inventoryOwners = new ConcurrentHashMap<>();
        this.adminInventories = new ConcurrentHashMap<>();

        // Starts an asynchronous load for every player online when this object is built.
        loadVaults();
    }

    /**
     * Loads vaults asynchronously.
     */
    private void loadVaults() {
        // Runs off the main thread; each per-player load returns its own future, which is not
        // awaited here.
        Bukkit.getScheduler().runTaskAsynchronously(main, () ->
                Bukkit.getOnlinePlayers().forEach(this::loadVaultForPlayer)
        );
    }

    /**
     * Loads the vault for the given player.
     */
    public CompletableFuture<Void> loadVaultForPlayer(Player player) {
        UUID playerUUID = player.getUniqueId();
        // The count comes from permissions plus configured bonus vaults and sets the size of the
        // array built or expected below.
        int vaultQuantity = getPlayerVaultCount(player);

        // Records the load time as the player's last activity in the shared map on Main.
        main.playerLastActivity.put(playerUUID, System.currentTimeMillis());

        // A null result, or one with fewer inventories than the current count, takes the first
        // branch, which builds a full set of new empty vaults; otherwise the stored array is used
        // as returned.
        return storageManager.loadVaultData(playerUUID, vaultQuantity).thenAccept(vaults -> {
            if (vaults == null || vaults.length < vaultQuantity) {
                // Create new empty vaults
                Inventory[] newVaults = new Inventory[vaultQuantity];
                for (int i = 0; i < vaultQuantity; i++) {
                    // Each vault has 54 slots (six rows); the title puts the one-based number into
                    // %vault%, so index 0 becomes vault 1.
                    newVaults[i] = Bukkit.createInventory(null, 54, configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1)));
                }
                // The open vault is swapped in before the array is published, so a player with a
                // vault open keeps editing the same inventory that later saves read.
                keepOpenVault(player, newVaults);
                updateCache(playerUUID, newVaults);
                playerVaults.put(playerUUID, newVaults);

                // Initialize vaultIcons
                Map<Integer, ItemStack> iconsMap = new ConcurrentHashMap<>();
                for (int i = 0; i < vaultQuantity; i++) {
                    // Fresh vaults all start with the configured default icon, falling back to
                    // CHEST.
                    iconsMap.put(i, getItemFromConfig("GUI-Items.Default-Vault", "CHEST"));
                }
                vaultIcons.put(playerUUID, iconsMap);
            } else {
                // Load existing vaults
                keepOpenVault(player, vaults);
                updateCache(playerUUID, vaults);
                playerVaults.put(playerUUID, vaults);

                // Load vault icons
                Map<Integer, ItemStack> iconsMap = new ConcurrentHashMap<>();
                for (int i = 0; i < vaultQuantity; i++) {
                    // One storage call per vault, made inside the async callback, so loading n
                    // vaults makes n icon reads.
                    ItemStack icon = storageManager.loadVaultIconSync(playerUUID, i);
                    iconsMap.put(i, icon);
                }
                vaultIcons.put(playerUUID, iconsMap);
            }
        }).exceptionally(ex -> {
            // Failures are printed and the future completes normally with null, so callers'
            // thenRun steps still run and must check areVaultsLoaded themselves.
            ex.printStackTrace();
            return null;
        });
    }

    /**
     * Freshly loaded vaults take the one the player has open (openedVaults) in place of its stored
     * copy, so its close and later saves keep what was put in since.
     */
    private void keepOpenVault(Player player, Inventory[] vaults) {
        // Looked up by player name, matching how the open paths record it.
        Integer vaultNumber = openedVaults.get(player.getName());
        // An index beyond the new array is ignored, leaving the loaded vault in that slot.
        if (vaultNumber != null && vaultNumber < vaults.length) {
            // The player's current top inventory is taken to be the recorded vault and replaces
            // the loaded one at that index.
            vaults[vaultNumber] = player.getOpenInventory().getTopInventory();
        }
    }

    /**
     * Opens the vault GUI for the given player.
     */
    public void openVaultGUI(Player player, int page) {
        UUID playerUUID = player.getUniqueId();

        // Example: with 100 vaults and 45 per page, page 2 gives startIndex 45 and endIndex 90,
        // and page 3 gives 90 and 100.
        int vaultQuantity = getPlayerVaultCount(player);
        // 45 slots fill the first five rows; the sixth row (slots 45 to 53) holds the navigation
        // buttons.
        int vaultsPerPage = 45;
        int startIndex = (page - 1) * vaultsPerPage;
        int endIndex = Math.min(startIndex + vaultsPerPage, vaultQuantity);

        // Prepare GUI on the main thread
        Bukkit.getScheduler().runTask(main, () -> {
            String guiTitle = configLoader.getGuiName("Vault-List-GUI").replace("%page%", String.valueOf(page));
            Inventory gui = Bukkit.createInventory(null, 54, guiTitle);

            // Registered before opening so isVaultGUI recognises clicks in it; reopening the same
            // page replaces the earlier entry for that key.
            guiInventories.put(playerUUID + "_page_" + page, gui);

            ItemStack decorationPane = getItemFromConfig("GUI-Items.Decoration", "BLACK_STAINED_GLASS_PANE");
            ItemMeta decMeta = decorationPane.getItemMeta();
            if (decMeta != null) {
                decMeta.setDisplayName(" ");
                addHideAttributes(decMeta);
                decorationPane.setItemMeta(decMeta);
            }

            // Every slot gets the decoration pane first; vault icons and buttons then overwrite
            // their own slots.
            for (int i = 0; i < gui.getSize(); i++) {
                gui.setItem(i, decorationPane);
            }

            for (int i = startIndex; i < endIndex; i++) {
                int slot = i - startIndex;
                ItemStack defaultVaultItem = getItemFromConfig("GUI-Items.Default-Vault", "CHEST");
                // An icon stored for this index is used as is; without one, the configured default
                // item is shown.
                ItemStack vaultItem = vaultIcons.getOrDefault(playerUUID, new ConcurrentHashMap<>()).getOrDefault(i, defaultVaultItem);

                ItemMeta vaultMeta = vaultItem.getItemMeta();
                if (vaultMeta != null) {
                    // The configured item name replaces any name on the stored icon, with %vault%
                    // set to the one-based vault number.
                    vaultMeta.setDisplayName(configLoader.getGuiName("GUI-Item-Name").replace("%vault%", String.valueOf(i + 1)));

                    List<String> loreVaults = configLoader.getSettings().getStringList("GUI-Items.Lore-Vaults");
                    if (!loreVaults.isEmpty()) {
                        vaultMeta.setLore(parseLoreWithMiniMessage(loreVaults));
                    }

                    addHideAttributes(vaultMeta);
                    vaultItem.setItemMeta(vaultMeta);
                }

                // Set NBT on the vault item
                NBTItem nbtItem = new NBTItem(vaultItem);
                nbtItem.setInteger(NBT_KEY_VAULT_NUMBER, i);
                vaultItem = nbtItem.getItem();

                gui.setItem(slot, vaultItem);
            }

            // Previous button only from page 2 on, in the bottom-left slot 45, tagged with the
            // page it leads to.
            if (page > 1) {
                ItemStack prevPageItem = getItemFromConfig("GUI-Items.Previous-Page-Item", "ARROW");
                ItemMeta pm = prevPageItem.getItemMeta();
                if (pm != null) {
                    pm.setDisplayName(configLoader.getGuiName("Previous-Page-Button"));
                    addHideAttributes(pm);
                    prevPageItem.setItemMeta(pm);
                }
                // Set NBT on the previous page item
                NBTItem nbtPrev = new NBTItem(prevPageItem);
                nbtPrev.setInteger(NBT_KEY_PREV_PAGE, page - 1);
                prevPageItem = nbtPrev.getItem();
                gui.setItem(45, prevPageItem);
            }

            // Next button only when vaults remain past this page, in slot 53; with 100 vaults,
            // page 2 ends at 90, so it links to page 3.
            if (endIndex < vaultQuantity) {
                ItemStack nextPageItem = getItemFromConfig("GUI-Items.Next-Page-Item", "ARROW");
                ItemMeta nm = nextPageItem.getItemMeta();
                if (nm != null) {
                    nm.setDisplayName(configLoader.getGuiName("Next-Page-Button"));
                    addHideAttributes(nm);
                    nextPageItem.setItemMeta(nm);
                }
                // Set NBT on the next page item
                NBTItem nbtNext = new NBTItem(nextPageItem);
                nbtNext.setInteger(NBT_KEY_NEXT_PAGE, page + 1);
                nextPageItem = nbtNext.getItem();
                gui.setItem(53, nextPageItem);
            }

            // The page is recorded only after the GUI is actually opened.
            player.openInventory(gui);
            guiOpenedVaults.add(playerUUID);
            playerCurrentPages.put(playerUUID, page);
        });
    }


    /**
     * Gets an ItemStack from the configuration.
     */
    private ItemStack getItemFromConfig(String path, String defMat) {
        // The config value at the path names a material; the given default name is used when the
        // path is unset.
        String configMaterial = configLoader.getSettings().getString(path, defMat);
        // An unrecognised material name falls back to the default material.
        return XMaterial.matchXMaterial(configMaterial).orElse(XMaterial.valueOf(defMat)).parseItem();
    }

    /**
     * Parses lores using MiniMessage.
     */
    private List<String> parseLoreWithMiniMessage(List<String> lines) {
        List<String> parsed = new ArrayList<>();
        for (String line : lines) {
            Component comp = miniMessage.deserialize(line);
            // MiniMessage tags are turned into legacy section-sign colour codes because setLore
            // takes plain strings.
            String colored = LegacyComponentSerializer.legacySection().serialize(comp);
            parsed.add(colored);
        }
        return parsed;
    }

    /**
     * Adds hide attributes to the ItemMeta.
     */
    private void addHideAttributes(ItemMeta meta) {
        // Hides the tooltip lines for attributes, enchantments, potion effects, unbreakable,
        // can-destroy and can-place-on.
        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES,
                ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_POTION_EFFECTS,
                ItemFlag.HIDE_UNBREAKABLE,
                ItemFlag.HIDE_DESTROYS,
                ItemFlag.HIDE_PLACED_ON
        );
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // All click logic lives in handleInventoryClick so it can also be called directly.
        handleInventoryClick(event);
    }

    /**
     * Handles inventory click events for the vault GUI.
     */
    public void handleInventoryClick(InventoryClickEvent event) {
        // The clicker is cast to Player without a check.
        Player player = (Player) event.getWhoClicked();
        Inventory clickedInventory = event.getClickedInventory();

        if (clickedInventory == null) {
            return;
        }

        // Only clicks inside a registered selection GUI are handled; the click is cancelled before
        // anything else, so decoration and empty slots cannot be taken either.
        if (isVaultGUI(clickedInventory)) {
            event.setCancelled(true);

            ItemStack clickedItem = event.getCurrentItem();
            if (clickedItem == null || clickedItem.getType() == Material.AIR) {
                return;
            }

            // Decoration panes carry none of the three keys and so fall through without effect.
            NBTItem nbtItem = new NBTItem(clickedItem);

            // Buttons are checked in order previous, next, then vault; the tagged page number is
            // passed straight to openVaultGUI.
            if (nbtItem.hasKey(NBT_KEY_PREV_PAGE)) {
                int prevPage = nbtItem.getInteger(NBT_KEY_PREV_PAGE);
                openVaultGUI(player, prevPage);
                return;
            }
            if (nbtItem.hasKey(NBT_KEY_NEXT_PAGE)) {
                int nextPage = nbtItem.getInteger(NBT_KEY_NEXT_PAGE);
                openVaultGUI(player, nextPage);
                return;
            }

            if (nbtItem.hasKey(NBT_KEY_VAULT_NUMBER)) {
                int vaultNumber = nbtItem.getInteger(NBT_KEY_VAULT_NUMBER);
                // The GUI is closed before the chosen vault is opened in its place.
                player.closeInventory();
                openAndRegisterVault(player, vaultNumber);
            }
        }
    }

    /**
     * Registers an opened vault inventory.
     */
    public void registerOpenedInventory(Player player, Inventory inventory) {
        // Marks the inventory as an owner-opened vault and records its owner for later lookup.
        openedInventories.add(inventory);
        inventoryOwners.put(inventory, player);
    }

    /**
     * Admin opens the vault of another player.
     */
    public void openVaultForAdmin(Player admin, Player target, int vaultNumber) {
        UUID targetUUID = target.getUniqueId();
        // The target's count comes from the target's own permissions and bonus vaults.
        int vaultQuantity = getPlayerVaultCount(target);

        if (vaultNumber >= vaultQuantity) {
            admin.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            return;
        }

        Inventory[] vaults = playerVaults.get(targetUUID);
        // Vaults not yet in memory: load them, then call this method again on the main thread,
        // which now finds the array; a failed load is reported to the admin instead.
        if (vaults == null) {
            // Tried again on the main thread once the load has put the vaults in memory.
            loadVaultForPlayer(target).thenRun(() -> {
                if (areVaultsLoaded(targetUUID)) {
                    Bukkit.getScheduler().runTask(main, () -> openVaultForAdmin(admin, target, vaultNumber));
                } else {
                    admin.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
                }
            });
            return;
        }

        // The loaded array can be shorter than the current count, so the index is checked against
        // it as well.
        if (vaultNumber < 0 || vaultNumber >= vaults.length) {
            admin.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            return;
        }

        Inventory vault = vaults[vaultNumber];
        // Example: vault index 2 of a target named <name> gives the title "Vault 3 - <name>".
        String title = "Vault " + (vaultNumber + 1) + " - " + target.getName();

        // An empty slot in the array triggers a full reload, which also replaces the in-memory
        // array and cache.
        if (vault == null) {
            storageManager.loadVaultData(targetUUID, vaultQuantity).thenAccept(vaultsData -> {
                if (vaultsData != null && vaultNumber < vaultsData.length) {
                    keepOpenVault(target, vaultsData);
                    Inventory loadedVault = vaultsData[vaultNumber];
                    playerVaults.put(targetUUID, vaultsData);
                    updateCache(targetUUID, vaultsData);

                    Bukkit.getScheduler().runTask(main, () -> {
                        // The admin gets a new inventory filled from the vault's contents, so
                        // edits go to this copy and not to the stored vault.
                        Inventory adminVault = Bukkit.createInventory(null, loadedVault.getSize(), title);
                        adminVault.setContents(loadedVault.getContents());
                        openAndRegisterVaultForAdmin(admin, adminVault, target, vaultNumber);
                    });
                } else {
                    admin.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
                }
            }).exceptionally(ex -> {
                ex.printStackTrace();
                return null;
            });
        } else {
            // Same copy step as the reload path, done directly when the vault is already in
            // memory.
            Inventory adminVault = Bukkit.createInventory(null, vault.getSize(), title);
            adminVault.setContents(vault.getContents());
            openAndRegisterVaultForAdmin(admin, adminVault, target, vaultNumber);
        }
    }

    /**
     * Opens and registers the vault for the admin.
     */
    private void openAndRegisterVaultForAdmin(Player admin, Inventory vault, Player owner, int vaultNumber) {
        // Opened first, then tracked with its owner and vault number so getInventoryOwner and
        // getVaultNumber can map the copy back.
        admin.openInventory(vault);
        adminInventories.put(vault, true);
        inventoryOwners.put(vault, owner);
        inventoryVaultNumbers.put(vault, vaultNumber);
    }




    /**
     * Sets the icon of a vault for a player.
     */
    public void setVaultIcon(Player player, int vaultNumber, ItemStack icon) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getPlayerVaultCount(player);

        // Checked against the permission-based count first, then against the loaded array.
        if (vaultNumber >= vaultQuantity) {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            return;
        }

        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults == null || vaultNumber < 0 || vaultNumber >= vaults.length) {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            return;
        }

        // The icon is stored here and again inside updatePlayerVault, which also refreshes the
        // cache.
        vaultIcons.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>()).put(vaultNumber, icon);
        Inventory vault = vaults[vaultNumber];
        updatePlayerVault(playerUUID, vaultNumber, vault, icon);

        // Persists this one vault's contents together with the new icon before the player is told.
        storageManager.saveVaultData(playerUUID, vaultNumber, vault, icon);
        player.sendMessage(configLoader.getPrefixedMessage("Changed-Icon"));
    }

    /**
     * Updates the vault inventory for the player.
     */
    public void updatePlayerVault(UUID playerUUID, int vaultNumber, Inventory newVault, ItemStack icon) {
        Inventory[] vaults = playerVaults.get(playerUUID);
        // Indexes outside the loaded array are ignored without a message.
        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            vaults[vaultNumber] = newVault;
            // A null icon leaves the existing icon for that vault unchanged.
            if (icon != null) {
                vaultIcons.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>()).put(vaultNumber, icon);
            }
            updateCache(playerUUID, vaults);
        }
    }

    /**
     * Opens and registers the vault for the player.
     */
    public void openAndRegisterVault(Player player, int vaultNumber) {
        UUID playerUUID = player.getUniqueId();
        // Same permission and bonus count as the GUI uses, so the GUI never shows a vault number
        // this rejects.
        int vaultQuantity = getPlayerVaultCount(player);

        if (vaultNumber >= vaultQuantity) {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            return;
        }

        Inventory[] vaults = playerVaults.get(playerUUID);
        // Not loaded yet: load, then retry on the main thread; the retry finds the array and
        // reaches the open steps below.
        if (vaults == null) {
            // Tried again on the main thread once the load has put the vaults in memory.
            loadVaultForPlayer(player).thenRun(() -> {
                if (areVaultsLoaded(playerUUID)) {
                    Bukkit.getScheduler().runTask(main, () -> openAndRegisterVault(player, vaultNumber));
                } else {
                    player.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
                }
            });
            return;
        }

        if (vaults == null || vaultNumber < 0 || vaultNumber >= vaults.length) {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            return;
        }

        // The message uses the one-based vault number and is sent before either open path runs.
        player.sendMessage(configLoader.getPrefixedMessage("Opened-Vault").replace("%vault%", String.valueOf(vaultNumber + 1)));
        Inventory vault = vaults[vaultNumber];
        if (vault == null) {
            // An empty slot reloads the whole set; keepOpenVault keeps a vault the player already
            // has open.
            storageManager.loadVaultData(playerUUID, vaultQuantity).thenAccept(vaultsData -> {
                if (vaultsData != null && vaultNumber < vaultsData.length) {
                    keepOpenVault(player, vaultsData);
                    Inventory loadedVault = vaultsData[vaultNumber];
                    playerVaults.put(playerUUID, vaultsData);
                    updateCache(playerUUID, vaultsData);

                    Bukkit.getScheduler().runTask(main, () -> {
                        // Opening, recording the index and registering happen together on the main
                        // thread.
                        player.openInventory(loadedVault);
                        openedVaults.put(player.getName(), vaultNumber);
                        registerOpenedInventory(player, loadedVault);
                    });
                } else {
                    player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
                }
            }).exceptionally(ex -> {
                ex.printStackTrace();
                return null;
            });
        } else {
            // The real inventory from playerVaults is opened, so the player's edits land directly
            // in memory and are picked up by later saves.
            player.openInventory(vault);
            // Recorded by player name; keepOpenVault and isPlayerViewingVault read it.
            openedVaults.put(player.getName(), vaultNumber);
            registerOpenedInventory(player, vault);
        }
    }

    /**
     * Gets the current GUI page of the player.
     */
    public int getCurrentPage(Player player) {
        return playerCurrentPages.getOrDefault(player.getUniqueId(), 1);
    }

    /**
     * Checks if the inventory is a vault GUI.
     */
    public boolean isVaultGUI(Inventory inventory) {
        // A linear scan over all stored GUI pages, matching by inventory identity.
        return guiInventories.containsValue(inventory);
    }

    /**
     * Checks if the inventory belongs to the plugin.
     */
    public boolean isPluginInventory(Inventory inventory) {
        // True for selection GUIs, owner-opened vaults and admin copies.
        return guiInventories.containsValue(inventory) || openedInventories.contains(inventory) || adminInventories.containsKey(inventory);
    }

    /**
     * Checks if the player is viewing a vault.
     */
    public boolean isPlayerViewingVault(Player player) {
        String playerName = player.getName();
        // True only while the recorded index still fits the player's loaded array.
        if (openedVaults.containsKey(playerName)) {
            int vaultNumber = openedVaults.get(playerName);
            Inventory[] vaults = playerVaults.get(player.getUniqueId());
            return vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length;
        }
        return false;
    }

    /**
     * Checks if the player has opened the vault GUI.
     */
    public boolean isGuiOpenedVault(UUID playerUUID) {
        return guiOpenedVaults.contains(playerUUID);
    }

    /**
     * Checks if the inventory is a player's vault.
     */
    public boolean isVault(Inventory inventory) {
        // Admin copies are not in openedInventories, so this is false for them.
        return openedInventories.contains(inventory);
    }

    /**
     * Checks if the inventory is a vault selection GUI.
     */
    public boolean isGuiInventory(Inventory inventory) {
        return guiInventories.containsValue(inventory);
    }

    public boolean isItemBlacklisted(ItemStack item) {
        // Decided by the item's material alone, through the config's blacklist.
        return configLoader.isBlacklisted(item.getType());
    }

    /**
     * Admin deletes a player's vault: the slot is emptied in memory and its stored data is
     * removed, so the open path opens it empty.
     */
    public boolean deleteVault(UUID playerUUID, int vaultNumber) {
        // Works only for online players, since the vault count comes from their permissions.
        Player p = Bukkit.getPlayer(playerUUID);
        if (p == null) {
            return false;
        }

        int vaultQuantity = getPlayerVaultCount(p);
        if (vaultNumber >= vaultQuantity) {
            return false;
        }

        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults == null || vaultNumber < 0 || vaultNumber >= vaults.length) {
            return false;
        }

        // Emptied in place, so the close handler's lookup over the player's vaults still finds an
        // open one.
        vaults[vaultNumber].clear();
        // join blocks the calling thread until storage has removed the data, so true means the
        // deletion finished.
        storageManager.deleteVaultData(playerUUID, vaultNumber).join();
        return true;
    }

    public CompletableFuture<Void> savePlayerVaultsOnDisconnect(Player player) {
        // Same as saveVaultForPlayer, keyed by the player's UUID.
        return saveVaultForPlayer(player.getUniqueId());
    }

    /**
     * Saves the vaults for the player asynchronously.
     */
    public CompletableFuture<Void> saveVaultForPlayer(UUID playerUUID) {
        // Runs on the common ForkJoin pool, reading whatever array is in playerVaults at that
        // moment.
        return CompletableFuture.runAsync(() -> {
            Inventory[] vaults = playerVaults.get(playerUUID);
            if (vaults == null) {
                return;
            }

            // The returned future completes once every vault's write has finished.
            List<CompletableFuture<Void>> saves = new ArrayList<>();
            for (int i = 0; i < vaults.length; i++) {
                Inventory vault = vaults[i];
                if (vault != null) {
                    // getVaultIcon already falls back to the configured default; this covers a
                    // null stored for the index.
                    ItemStack vaultIcon = getVaultIcon(playerUUID, i);

                    // If vaultIcon is null, set it to the default icon from settings
                    if (vaultIcon == null) {
                        vaultIcon = getItemFromConfig("GUI-Items.Default-Vault", "CHEST");
                    }

                    boolean isEmpty = InventorySerializer.isInventoryEmpty(vault);
                    // Compares against the CHEST material, not the configured default; with a
                    // configured default of another material, an empty vault with that icon is
                    // still saved.
                    boolean isDefaultIcon = (vaultIcon.getType() == Material.CHEST);

                    // Do not save if the vault is empty and the icon is the default one; what was
                    // stored for it is removed, so items taken out do not come back
                    if (isEmpty && isDefaultIcon) {
                        saves.add(storageManager.deleteVaultData(playerUUID, i));
                        continue;
                    }

                    // Save the vault data
                    saves.add(storageManager.saveVaultData(playerUUID, i, vault, vaultIcon).exceptionally(ex -> {
                        ex.printStackTrace();
                        return null;
                    }));
                }
            }
            // Blocks this worker thread until every delete and save in the list has completed.
            CompletableFuture.allOf(saves.toArray(new CompletableFuture[0])).join();
        });
    }

    /**
     * Switches the StorageManager and reloads the vaults of online players.
     */
    public CompletableFuture<Void> switchStorageManager(StorageManager newStorageManager) {
        return CompletableFuture.runAsync(() -> {
            // The new manager is set here and on Main before any reload, so the loads below read
            // from it.
            storageManager = newStorageManager;
            main.storageManager = newStorageManager;
            logManager.logInfo("StorageManager has been switched to " + newStorageManager.getClass().getSimpleName());

            // Reloads every online player's vaults from the new storage; these loads are not
            // awaited, so the returned future completes before they finish.
            Bukkit.getOnlinePlayers().forEach(this::loadVaultForPlayer);
        });
    }

    /**
     * Updates the vault cache.
     */
    public void updateCache(UUID playerUUID, Inventory[] vaults) {
        // Stores the same array reference as playerVaults, not a copy.
        inventoryCache.put(playerUUID, vaults);
    }

    /**
     * Removes the vault cache for a player.
     */
    public void clearCache(UUID playerUUID) {
        inventoryCache.remove(playerUUID);
    }

    /**
     * Checks if the vaults are loaded for the player.
     */
    public boolean areVaultsLoaded(UUID playerUUID) {
        // Loaded means an array is present in playerVaults, whether it came from storage or was
        // newly built.
        return playerVaults.containsKey(playerUUID);
    }

    /**
     * Gets the vault count for the player.
     */
    public int getPlayerVaultCount(Player player) {
        // A null player has no vaults.
        if (player == null) {
            return 0;
        }

        int maxQuantity = 0;

        // Takes the highest i from 1 to 15000 the player has permission for; holding quantity.5
        // and quantity.20 gives 20. Each call makes 15000 permission checks.
        for (int i = 1; i <= 15000; i++) {
            String permission = "cocovaults.quantity." + i;
            if (player.hasPermission(permission)) {
                maxQuantity = i;
            }
        }

        // Bonus vaults from the config are added on top, so 20 from permissions plus 3 extra gives
        // 23.
        int additionalVaults = configLoader.getAdditionalVaults(player.getUniqueId());

        return maxQuantity + additionalVaults;
    }


    /**
     * Gets the vault cache of the player.
     */
    public Inventory[] getCachedVaults(UUID playerUUID) {
        // Returns the shared array, so changes to it also change playerVaults.
        return inventoryCache.get(playerUUID);
    }

    /**
     * Gets the icon of a vault.
     */
    public ItemStack getVaultIcon(UUID playerUUID, int vaultNumber) {
        // The default item is built on every call, even when a stored icon is returned.
        return vaultIcons.getOrDefault(playerUUID, new ConcurrentHashMap<>())
                .getOrDefault(vaultNumber, getItemFromConfig("GUI-Items.Default-Vault", "CHEST"));
    }

    /**
     * Gets the vaults of the player.
     */
    public Inventory[] getPlayerVaults(UUID playerUUID) {
        return playerVaults.get(playerUUID);
    }

    /**
     * Gets the vault owner.
     */
    public Player getInventoryOwner(Inventory inventory) {
        // Null when the inventory was never registered as a vault or admin copy.
        return inventoryOwners.get(inventory);
    }

    /**
     * Gets the vault number.
     */
    public int getVaultNumber(Inventory inventory) {
        // -1 for any inventory that is not an admin copy.
        return inventoryVaultNumbers.getOrDefault(inventory, -1);
    }

    /**
     * Removes the opened vault reference.
     */
    public void removeOpenedVault(Player player) {
        String playerName = player.getName();
        // Removes the recorded open vault, so isPlayerViewingVault turns false and reloads stop
        // keeping that inventory.
        openedVaults.remove(playerName);
        guiInventories.remove(playerName);
        // Clears the flag set when the selection GUI was opened.
        guiOpenedVaults.remove(player.getUniqueId());
    }

    /**
     * Removes the opened admin vault reference.
     */
    public void removeOpenedAdminVault(Player player, Inventory inventory) {
        // Drops the copy from all four tracking collections, so isPluginInventory is false for it
        // afterwards.
        adminInventories.remove(inventory);
        inventoryOwners.remove(inventory);
        inventoryVaultNumbers.remove(inventory);
        openedInventories.remove(inventory);
    }


    /**
     * Checks if the inventory belongs to an admin.
     */
    public boolean isAdminInventory(Inventory inventory) {
        return adminInventories.containsKey(inventory);
    }

    /**
     * Saves the vaults for the player synchronously.
     */
    public void saveVaultForPlayerSync(UUID playerUUID) {
        // Runs on the calling thread and saves every index, including null and empty vaults, each
        // with its icon or the configured default.
        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults == null) {
            return;
        }

        for (int i = 0; i < vaults.length; i++) {
            ItemStack vaultIcon = getVaultIcon(playerUUID, i);
            storageManager.saveVaultDataSync(playerUUID, i, vaults[i], vaultIcon);
        }
    }

    /**
     * Calculates the vault count based on player permissions.
     */
    public int calculatePlayerVaultCount(Player player) {
        if (player == null) {
            return 0;
        }

        int maxQuantity = 0;

        // The same scan as getPlayerVaultCount, without the configured bonus vaults.
        for (int i = 1; i <= 15000; i++) {
            if (player.hasPermission("cocovaults.quantity." + i)) {
                maxQuantity = i;
            }
        }

        return maxQuantity;
    }


    /**
     * Sets the vault count for the player.
     */
    public void setPlayerVaultCount(UUID playerUUID, int vaultCount) {
        // Stores the count in playerVaultCounts only; the count methods recompute from permissions
        // instead.
        playerVaultCounts.put(playerUUID, vaultCount);
    }

    /**
     * Gets the vault count for a player who may be offline.
     */
    public int getPlayerVaultCount(UUID playerUUID) {
        Player player = Bukkit.getPlayer(playerUUID);
        // Online players get the full permission and bonus count.
        if (player != null) {
            return getPlayerVaultCount(player);
        }

        // Calculate default number of vaults
        int defaultVaults = calculatePlayerVaultCount(null);

        // Get additional vaults from config
        int additionalVaults = configLoader.getAdditionalVaults(playerUUID);

        // With no player, calculatePlayerVaultCount returns 0, so an offline player's count equals
        // their configured bonus vaults.
        return defaultVaults + additionalVaults;
    }

    public CompletableFuture<Void> loadVaultForPlayer(UUID playerUUID, int vaultQuantity) {
        // Loads like the Player version but with a count given by the caller, without
        // keepOpenVault and without recording activity.
        return storageManager.loadVaultData(playerUUID, vaultQuantity).thenAccept(vaults -> {
            if (vaults == null || vaults.length < vaultQuantity) {
                // Create new empty vaults
                Inventory[] newVaults = new Inventory[vaultQuantity];
                for (int i = 0; i < vaultQuantity; i++) {
                    newVaults[i] = Bukkit.createInventory(null, 54, configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1)));
                }
                updateCache(playerUUID, newVaults);
                playerVaults.put(playerUUID, newVaults);

                // Initialize vaultIcons
                Map<Integer, ItemStack> iconsMap = new ConcurrentHashMap<>();
                for (int i = 0; i < vaultQuantity; i++) {
                    iconsMap.put(i, getItemFromConfig("GUI-Items.Default-Vault", "CHEST"));
                }
                vaultIcons.put(playerUUID, iconsMap);
            } else {
                // Load existing vaults
                updateCache(playerUUID, vaults);
                playerVaults.put(playerUUID, vaults);

                // Load vault icons
                Map<Integer, ItemStack> iconsMap = new ConcurrentHashMap<>();
                for (int i = 0; i < vaultQuantity; i++) {
                    ItemStack icon = storageManager.loadVaultIconSync(playerUUID, i);
                    iconsMap.put(i, icon);
                }
                vaultIcons.put(playerUUID, iconsMap);
            }
        }).exceptionally(ex -> {
            ex.printStackTrace();
            return null;
        });
    }



    /**
     * Clears all caches.
     */
    public void clearAllCaches() {
        // Drops loaded vaults, icons and page state; afterwards areVaultsLoaded is false and the
        // open paths load again. The GUI, open-vault and admin tracking maps are not cleared here.
        playerVaults.clear();
        vaultIcons.clear();
        inventoryCache.clear();
        guiOpenedVaults.clear();
        playerCurrentPages.clear();
        playerVaultCounts.clear();
    }
}
