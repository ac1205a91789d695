/*
 * Keeps each player's vault inventories and icons in memory, loads them from a StorageManager, and
 * runs the paged vault-list GUI along with opening vaults for owners and admins.
 * loadVaultForPlayer fills playerVaults, inventoryCache and vaultIcons. The open methods read
 * playerVaults and, when a player's entry is absent, start a load and then retry on the main
 * thread. Opened inventories are recorded in several maps so the is... queries can classify an
 * Inventory seen in an event, and removeOpenedVault and removeOpenedAdminVault clear those
 * records. A player's vault count is the highest numbered cocovaults.quantity permission they
 * hold.
 */
package site.lorrira.cocovaults.plugin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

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

import site.lorrira.cocovaults.Main;
import site.lorrira.cocovaults.config.ConfigLoader;
import site.lorrira.cocovaults.storage.StorageManager;
import site.lorrira.cocovaults.util.InventorySerializer;

/**
 * Registered as a Bukkit listener only for inventory clicks; every other entry point is a public
 * method called from elsewhere.
 */
public class CocoVaults implements Listener {

    private final Main main;
    private final ConfigLoader configLoader;
    private StorageManager storageManager;

    /**
     * Vault arrays per player, indexed by 0-based vault number. Having a key here is what
     * areVaultsLoaded treats as loaded. updatePlayerVault changes the arrays in place, and
     * deleteVault clears their elements in place.
     */
    private final Map<UUID, Inventory[]> playerVaults;
    /**
     * Icons per player, keyed by 0-based vault number; read when building the GUI and when saving.
     */
    private final Map<UUID, Map<Integer, ItemStack>> vaultIcons;

    /**
     * List GUIs keyed as "<uuid>_page_<n>". Reopening the same page replaces the entry, and
     * isVaultGUI searches the values.
     */
    private final Map<String, Inventory> guiInventories;
    /**
     * Keyed by player name, not UUID; the value is the 0-based number of the vault that player
     * last opened through openAndRegisterVault.
     */
    private final Map<String, Integer> openedVaults;
    /**
     * Inventories handed to owners by openAndRegisterVault; isVault and isPluginInventory test
     * membership here.
     */
    private final CopyOnWriteArraySet<Inventory> openedInventories;
    /**
     * Filled only for admin copies, by openAndRegisterVaultForAdmin; getVaultNumber returns -1 for
     * anything else.
     */
    private final ConcurrentHashMap<Inventory, Integer> inventoryVaultNumbers;
    /**
     * Maps both owner-opened vaults and admin copies to the player whose vault they hold.
     */
    private final ConcurrentHashMap<Inventory, Player> inventoryOwners;
    /**
     * Marks admin copies; the value is always true, so only key presence matters.
     */
    private final ConcurrentHashMap<Inventory, Boolean> adminInventories;


    /**
     * Players who have had the list GUI opened; removeOpenedVault takes them out.
     */
    private final Set<UUID> guiOpenedVaults = ConcurrentHashMap.newKeySet();

    /**
     * Holds the same arrays placed in playerVaults by the methods that call updateCache; it is
     * read through getCachedVaults.
     */
    private final ConcurrentHashMap<UUID, Inventory[]> inventoryCache = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<UUID, ReentrantLock> inventoryLocks = new ConcurrentHashMap<>();

    /**
     * Last list page shown per player; getCurrentPage falls back to 1.
     */
    public final Map<UUID, Integer> playerCurrentPages = new ConcurrentHashMap<>();

    /**
     * storageManager is not final because switchStorageManager replaces it at runtime.
     */
    public CocoVaults(Main main, ConfigLoader configLoader, StorageManager storageManager) {
        this.main = main;
        this.configLoader = configLoader;
        this.storageManager = storageManager;

        this.playerVaults = new ConcurrentHashMap<>();
        this.vaultIcons = new ConcurrentHashMap<>();
        this.guiInventories = new ConcurrentHashMap<>();
        this.openedVaults = new ConcurrentHashMap<>();
        this.openedInventories = new CopyOnWriteArraySet<>();
        this.inventoryVaultNumbers = new ConcurrentHashMap<>();
        this.inventoryOwners = new ConcurrentHashMap<>();
        this.adminInventories = new ConcurrentHashMap<>();

        // Cargar todos los vaults como una tarea asíncrona única
        loadVaults();
    }

    /**
     * Schedules one async task that calls loadVaultForPlayer for each online player; the futures
     * those calls return are not awaited.
     */
    private void loadVaults() {
        Bukkit.getScheduler().runTaskAsynchronously(main, () -> {
            Bukkit.getOnlinePlayers().forEach(this::loadVaultForPlayer);
        });
    }

    /**
     * Returns a future that always completes normally: exceptionally logs the error, tells the
     * player and returns null. Callers that chain thenRun must therefore check areVaultsLoaded
     * before assuming data exists. Stored data is used only if it covers at least the permitted
     * count; otherwise empty vaults are built.
     */
    public CompletableFuture<Void> loadVaultForPlayer(Player player) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getPlayerVaultCount(player);
        // Stamps the player's last activity on main before the load starts.
        main.playerLastActivity.put(playerUUID, System.currentTimeMillis());

        return storageManager.loadVaultData(playerUUID, vaultQuantity)
                .thenAccept(vaults -> {
                    // A null result or a shorter array both take the else branch. For example, a
                    // count of 3 with 2 stored vaults gives three fresh empty inventories in
                    // memory.
                    if (vaults != null && vaults.length >= vaultQuantity) {
                        // keepOpenVault runs before the put, so a vault the player is viewing
                        // replaces its stored copy in the array that becomes current.
                        keepOpenVault(player, vaults);
                        updateCache(playerUUID, vaults);
                        playerVaults.put(playerUUID, vaults);

                        // Cargar íconos
                        Map<Integer, ItemStack> iconsMap = new ConcurrentHashMap<>();
                        for (int i = 0; i < vaultQuantity; i++) {
                            // Icons are read synchronously on the completion thread, one storage
                            // call per vault, and keyed 0-based.
                            ItemStack icon = storageManager.loadVaultIconSync(playerUUID, i);
                            iconsMap.put(i, icon);
                        }
                        vaultIcons.put(playerUUID, iconsMap);

                        main.getLogger().info("Vaults cargados para el jugador: " + player.getName());
                    } else {
                        Inventory[] newVaults = new Inventory[vaultQuantity];
                        for (int i = 0; i < vaultQuantity; i++) {
                            // Every fresh vault has 54 slots and no holder; its title is the
                            // configured name with %vault% set to the 1-based number, so index 0
                            // shows as 1.
                            newVaults[i] = Bukkit.createInventory(null, 54, configLoader.getGuiName("Player-Vault")
                                    .replace("%vault%", String.valueOf(i + 1)));
                        }

                        keepOpenVault(player, newVaults);
                        updateCache(playerUUID, newVaults);
                        playerVaults.put(playerUUID, newVaults);

                        Map<Integer, ItemStack> iconsMap = new ConcurrentHashMap<>();
                        for (int i = 0; i < vaultQuantity; i++) {
                            // New vaults all start with a plain chest icon.
                            iconsMap.put(i, new ItemStack(Material.CHEST));
                        }
                        vaultIcons.put(playerUUID, iconsMap);

                        main.getLogger().info("Vaults inicializados para el jugador: " + player.getName());
                    }
                }).exceptionally(ex -> {
                    main.getLogger().severe("Error al cargar los vaults para el jugador " + player.getName() + ": " + ex.getMessage());
                    ex.printStackTrace();
                    player.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
                    return null;
                });
    }

    /**
     * Shows up to 45 vaults per page in slots 0–44. Page 1 covers indices 0–44 and page 2 covers
     * 45–89. With 50 vaults, page 2 shows indices 45–49 in slots 0–4. The range is computed on the
     * calling thread, and the inventory is built and opened in a main-thread task.
     */
    public void openVaultGUI(Player player, int page) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getPlayerVaultCount(player);
        int vaultsPerPage = 45;
        int startIndex = (page - 1) * vaultsPerPage;
        int endIndex = Math.min(startIndex + vaultsPerPage, vaultQuantity);

        // Creating and opening inventories is deferred to the main thread through runTask.
        Bukkit.getScheduler().runTask(main, () -> {
            String guiTitle = configLoader.getGuiName("Vault-List-GUI").replace("%page%", String.valueOf(page));
            Inventory gui = Bukkit.createInventory(null, 54, guiTitle);
            // Stored before it is filled so isVaultGUI recognises it as soon as it opens. An older
            // GUI for the same player and page is replaced.
            guiInventories.put(playerUUID.toString() + "_page_" + page, gui);

            ItemStack glassPane = new ItemStack(Material.GLASS_PANE);
            ItemMeta meta = glassPane.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(" ");
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                glassPane.setItemMeta(meta);
            }
            // Fills all 54 slots with the same named pane. Vault icons then overwrite slots 0–44,
            // and the arrows overwrite slots 45 and 53.
            for (int i = 0; i < gui.getSize(); i++) {
                gui.setItem(i, glassPane);
            }
            for (int i = startIndex; i < endIndex; i++) {
                int slot = i - startIndex;
                // Falls back to a plain chest when the player has no icon map or no icon for this
                // index.
                ItemStack vaultItem = vaultIcons.getOrDefault(playerUUID, new ConcurrentHashMap<>()).getOrDefault(i, new ItemStack(Material.CHEST));
                ItemMeta vaultMeta = vaultItem.getItemMeta();
                if (vaultMeta != null) {
                    // The display name carries the 1-based vault number; handleInventoryClick
                    // parses it back from the last word of the name.
                    vaultMeta.setDisplayName(configLoader.getGuiName("GUI-Item-Name").replace("%vault%", String.valueOf(i + 1)));
                    vaultMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    vaultItem.setItemMeta(vaultMeta);
                }
                gui.setItem(slot, vaultItem);
            }
            // A previous arrow appears only after page 1, in the bottom-left slot.
            if (page > 1) {
                ItemStack previousPage = new ItemStack(Material.ARROW);
                ItemMeta previousMeta = previousPage.getItemMeta();
                if (previousMeta != null) {
                    previousMeta.setDisplayName(configLoader.getGuiName("Previous-Page-Button"));
                    previousMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    previousPage.setItemMeta(previousMeta);
                }
                gui.setItem(45, previousPage);
            }
            // A next arrow appears only when vaults remain past this page. With 45 vaults, page 1
            // ends at index 45, which equals the count, so no arrow is shown.
            if (endIndex < vaultQuantity) {
                ItemStack nextPage = new ItemStack(Material.ARROW);
                ItemMeta nextMeta = nextPage.getItemMeta();
                if (nextMeta != null) {
                    nextMeta.setDisplayName(configLoader.getGuiName("Next-Page-Button"));
                    nextMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    nextPage.setItemMeta(nextMeta);
                }
                gui.setItem(53, nextPage);
            }

            player.openInventory(gui);
            // Recorded after opening, so the page buttons in handleInventoryClick read the page
            // that is actually shown.
            guiOpenedVaults.add(playerUUID);
            playerCurrentPages.put(playerUUID, page);
        });
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Delegates so the same click logic can also be called directly.
        handleInventoryClick(event);
    }

    /**
     * Records an owner-opened vault so isVault, isPluginInventory and getInventoryOwner can
     * recognise it later.
     */
    public void registerOpenedInventory(Player player, Inventory inventory) {
        openedInventories.add(inventory);
        inventoryOwners.put(inventory, player);
        // No es necesario almacenar el número de vault aquí, ya se hace en openAndRegisterVault
    }

    /**
     * Freshly loaded vaults take the one the player has open (openedVaults) in place of its stored
     * copy, so its close and later saves keep what was put in since.
     */
    private void keepOpenVault(Player player, Inventory[] vaults) {
        Integer vaultNumber = openedVaults.get(player.getName());
        if (vaultNumber != null && vaultNumber < vaults.length) {
            // Takes whatever is currently the player's top inventory as the vault at the recorded
            // index.
            vaults[vaultNumber] = player.getOpenInventory().getTopInventory();
        }
    }

    /**
     * Gives the admin a copy, not the live inventory: a new inventory filled with the target's
     * contents at open time. The copy is registered so getInventoryOwner and getVaultNumber can
     * map it back to the target and vault index.
     */
    public void openVaultForAdmin(Player admin, Player target, int vaultNumber) {
        UUID targetUUID = target.getUniqueId();
        int vaultQuantity = getPlayerVaultCount(target);

        // Only the upper bound is checked here; a negative number reaches the range check further
        // down and is rejected there.
        if (vaultNumber >= vaultQuantity) {
            admin.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            main.getLogger().warning("Administrador " + admin.getName() + " intentó abrir un vault inválido para el jugador: " + target.getName());
            return;
        }

        Inventory[] vaults = playerVaults.get(targetUUID);
        if (vaults == null) {
            // The admin path waits for the load to finish and then retries the whole method on the
            // main thread, so the count and range checks run again against the loaded data. A
            // failed load leaves the vaults unloaded and is not retried.
            loadVaultForPlayer(target).thenRun(() -> Bukkit.getScheduler().runTask(main, () -> {
                if (areVaultsLoaded(targetUUID)) openVaultForAdmin(admin, target, vaultNumber);
            }));
            return;
        }

        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            admin.sendMessage(configLoader.getPrefixedMessage("Opened-Vault").replace("%vault%", String.valueOf(vaultNumber + 1)));
            main.getLogger().info("Administrador " + admin.getName() + " abrió el vault " + (vaultNumber + 1) + " de " + target.getName());
            Inventory vault = vaults[vaultNumber];
            // This title is fixed text with the 1-based number and the target's name; it is not
            // read from the config.
            String title = "Vault " + (vaultNumber + 1) + " - " + target.getName();

            // An in-memory vault is copied as it is, even when empty; only a missing one is loaded
            // from storage.
            if (vault != null) {
                Inventory adminVault = Bukkit.createInventory(null, vault.getSize(), title);
                // Copies the contents at open time, so later changes on either side do not show in
                // the other.
                adminVault.setContents(vault.getContents());

                openAndRegisterVaultForAdmin(admin, adminVault, target, vaultNumber);
            } else {
                storageManager.loadVaultData(targetUUID, vaultQuantity)
                        .thenAccept(vaultsData -> {
                            // The loaded array replaces the target's in-memory vaults;
                            // inventoryCache is not updated on this path.
                            if (vaultsData != null && vaultNumber < vaultsData.length) {
                                keepOpenVault(target, vaultsData);
                                Inventory loadedVault = vaultsData[vaultNumber];
                                playerVaults.put(targetUUID, vaultsData);

                                // The copy is opened in a main-thread task because this callback
                                // may run on another thread.
                                Bukkit.getScheduler().runTask(main, () -> {
                                    Inventory adminVault = Bukkit.createInventory(null, loadedVault.getSize(), title);
                                    adminVault.setContents(loadedVault.getContents());

                                    openAndRegisterVaultForAdmin(admin, adminVault, target, vaultNumber);
                                });
                            } else {
                                admin.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
                                main.getLogger().warning("Administrador " + admin.getName() + " intentó abrir un vault inexistente para el jugador: " + target.getName());
                            }
                        }).exceptionally(ex -> {
                            main.getLogger().severe("Error al cargar datos de vault para el jugador " + target.getName() + ": " + ex.getMessage());
                            ex.printStackTrace();
                            return null;
                        });
            }
        } else {
            admin.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            main.getLogger().warning("Administrador " + admin.getName() + " intentó abrir un vault inválido para el jugador: " + target.getName());
        }
    }

    /**
     * Opens first, then registers. The admin flag, owner and vault number together let later code
     * recognise the copy and map it back.
     */
    private void openAndRegisterVaultForAdmin(Player admin, Inventory vault, Player owner, int vaultNumber) {
        admin.openInventory(vault);
        adminInventories.put(vault, true);
        inventoryOwners.put(vault, owner);
        inventoryVaultNumbers.put(vault, vaultNumber); // Asociar el número de vault
        main.getLogger().info("Inventario administrativo abierto por " + admin.getName() + " para el vault " + (vaultNumber + 1) + " de " + owner.getName());
    }

    /**
     * Records the icon in memory, stores the same vault back into its slot through
     * updatePlayerVault, then asks storage to save that vault with the new icon. The save's future
     * is not awaited, so the confirmation message does not wait for the write.
     */
    public void setVaultIcon(Player player, int vaultNumber, ItemStack icon) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getPlayerVaultCount(player);

        if (vaultNumber >= vaultQuantity) {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            main.getLogger().warning("Jugador " + player.getName() + " intentó establecer un icono para un vault inválido.");
            return;
        }

        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            vaultIcons.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>()).put(vaultNumber, icon);
            Inventory vault = vaults[vaultNumber];
            updatePlayerVault(playerUUID, vaultNumber, vault, icon);
            storageManager.saveVaultData(playerUUID, vaultNumber, vault, icon);
            player.sendMessage(configLoader.getPrefixedMessage("Changed-Icon"));
            main.getLogger().info("Icono del vault " + (vaultNumber + 1) + " cambiado para el jugador: " + player.getName());
        } else {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            main.getLogger().warning("Jugador " + player.getName() + " intentó establecer un icono para un vault inexistente.");
        }
    }

    /**
     * Does nothing when the player's vaults are not loaded or the index is out of range. A null
     * icon leaves any earlier icon in place, and the cache is pointed at the same array.
     */
    public void updatePlayerVault(UUID playerUUID, int vaultNumber, Inventory newVault, ItemStack icon) {
        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            vaults[vaultNumber] = newVault;
            if (icon != null) {
                vaultIcons.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>()).put(vaultNumber, icon);
            }
            updateCache(playerUUID, vaults);
            main.getLogger().info("Vault " + (vaultNumber + 1) + " actualizado para el jugador: " + playerUUID);
        }
    }

    /**
     * The owner gets the live inventory from playerVaults, so their edits land in the array that
     * saves write out. A player with no loaded vaults triggers a load, and the method runs again
     * on the main thread once the load has succeeded.
     */
    public void openAndRegisterVault(Player player, int vaultNumber) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getPlayerVaultCount(player);

        if (vaultNumber >= vaultQuantity) {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            main.getLogger().warning("Jugador " + player.getName() + " intentó abrir un vault inválido.");
            return;
        }

        Inventory[] vaults = playerVaults.get(playerUUID);
        // Like the admin path, waits for the load and retries on the main thread, unless the load
        // failed.
        if (vaults == null) {
            loadVaultForPlayer(player).thenRun(() -> Bukkit.getScheduler().runTask(main, () -> {
                if (areVaultsLoaded(playerUUID)) openAndRegisterVault(player, vaultNumber);
            }));
            return;
        }

        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            player.sendMessage(configLoader.getPrefixedMessage("Opened-Vault").replace("%vault%", String.valueOf(vaultNumber + 1)));
            Inventory vault = vaults[vaultNumber];

            // An in-memory vault is opened directly, even when empty. Only a missing one is
            // reloaded from storage.
            if (vault != null) {
                player.openInventory(vault);
                // keepOpenVault and isPlayerViewingVault read this record.
                openedVaults.put(player.getName(), vaultNumber); // Almacenar el número de vault
                registerOpenedInventory(player, vault);
                main.getLogger().info("Vault " + (vaultNumber + 1) + " abierto para el jugador: " + player.getName());
            } else {
                storageManager.loadVaultData(playerUUID, vaultQuantity)
                        .thenAccept(vaultsData -> {
                            if (vaultsData != null && vaultNumber < vaultsData.length) {
                                keepOpenVault(player, vaultsData);
                                Inventory loadedVault = vaultsData[vaultNumber];
                                // Replaces the player's in-memory vaults with freshly loaded data,
                                // but for the one open. This does not refresh inventoryCache.
                                playerVaults.put(playerUUID, vaultsData);

                                Bukkit.getScheduler().runTask(main, () -> {
                                    // Opened on the main thread, where the record and registration
                                    // also happen, after the array has been swapped.
                                    player.openInventory(loadedVault);
                                    openedVaults.put(player.getName(), vaultNumber); // Almacenar el número de vault
                                    registerOpenedInventory(player, loadedVault);
                                });
                            } else {
                                player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
                                main.getLogger().warning("Vault inexistente al cargar datos para el jugador: " + player.getName());
                            }
                        }).exceptionally(ex -> {
                            main.getLogger().severe("Error al cargar vault data para el jugador " + player.getName() + ": " + ex.getMessage());
                            ex.printStackTrace();
                            return null;
                        });
            }
        } else {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            main.getLogger().warning("Jugador " + player.getName() + " intentó abrir un vault inválido.");
        }
    }

    public int getCurrentPage(Player player) {
        // Pages are 1-based; a player who never opened the GUI counts as being on page 1.
        return playerCurrentPages.getOrDefault(player.getUniqueId(), 1);
    }

    public boolean isVaultGUI(Inventory inventory) {
        // containsValue scans every stored GUI of every player.
        return guiInventories.containsValue(inventory);
    }

    public boolean isPluginInventory(Inventory inventory) {
        // An inventory counts as the plugin's if it is a list GUI, an owner-opened vault or an
        // admin copy.
        return guiInventories.containsValue(inventory) || openedInventories.contains(inventory) || adminInventories.containsKey(inventory);
    }

    /**
     * Checks only that a vault was recorded for this player and that the index fits their loaded
     * array. It does not look at what the player currently has open.
     */
    public boolean isPlayerViewingVault(Player player) {
        String playerName = player.getName();
        if (openedVaults.containsKey(playerName)) {
            int vaultNumber = openedVaults.get(playerName);
            Inventory[] vaults = playerVaults.get(player.getUniqueId());
            if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
                return true;
            }
        }
        return false;
    }

    public boolean isGuiOpenedVault(UUID playerUUID) {
        return guiOpenedVaults.contains(playerUUID);
    }

    public boolean isVault(Inventory inventory) {
        return openedInventories.contains(inventory);
    }

    public boolean isGuiInventory(Inventory inventory) {
        return guiInventories.containsValue(inventory);
    }

    /**
     * Acts only on clicks inside a list GUI; clicks elsewhere are left uncancelled and untouched.
     * Every click in the GUI is cancelled first, so panes and icons cannot be taken even when
     * nothing further happens. The page buttons are matched by exact display name before vault
     * icons are matched by prefix.
     */
    public void handleInventoryClick(InventoryClickEvent event) {
        // Casts without checking, so the clicker is assumed to be a Player.
        Player player = (Player) event.getWhoClicked();
        Inventory clickedInventory = event.getClickedInventory();

        if (clickedInventory == null) return;

        if (isVaultGUI(clickedInventory)) {
            event.setCancelled(true);

            ItemStack clickedItem = event.getCurrentItem();
            if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

            ItemMeta meta = clickedItem.getItemMeta();
            if (meta == null || meta.getDisplayName() == null) return;

            String displayName = meta.getDisplayName();

            if (displayName.equals(configLoader.getGuiName("Previous-Page-Button"))) {
                int currentPage = getCurrentPage(player);
                if (currentPage > 1) {
                    openVaultGUI(player, currentPage - 1);
                }
                return;
            } else if (displayName.equals(configLoader.getGuiName("Next-Page-Button"))) {
                int currentPage = getCurrentPage(player);
                // Total pages is the count divided by 45, rounded up: 90 vaults give 2 pages and
                // 91 give 3.
                int totalPages = (int) Math.ceil((double) getPlayerVaultCount(player) / 45);
                if (currentPage < totalPages) {
                    openVaultGUI(player, currentPage + 1);
                }
                return;
            }

            // The prefix is the configured item name with the placeholder removed. For a name
            // "Vault %vault%" the prefix is "Vault ", and "Vault 12" matches.
            String guiItemName = configLoader.getGuiName("GUI-Item-Name").replace("%vault%", "");
            if (displayName.startsWith(guiItemName)) {
                // Strips § colour and format codes, then takes the last space-separated word as
                // the 1-based number. For example, "§aVault §e12" becomes "Vault 12", then "12",
                // then index 11.
                String cleanedName = displayName.replaceAll("§[0-9a-fk-or]", "");
                String[] parts = cleanedName.split(" ");
                try {
                    int vaultNumber = Integer.parseInt(parts[parts.length - 1]) - 1;
                    if (vaultNumber >= 0 && vaultNumber < getPlayerVaultCount(player)) {
                        // The list GUI is closed before the vault is opened.
                        player.closeInventory();
                        openAndRegisterVault(player, vaultNumber);
                    } else {
                        player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
                    }
                } catch (NumberFormatException e) {
                    // Reached when the last word is not an integer.
                    player.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
                }
                return;
            }
        }
    }

    public boolean isItemBlacklisted(ItemStack item) {
        // Only the material is checked, not name or metadata.
        return configLoader.isBlacklisted(item.getType());
    }

    /**
     * The count comes from the permissions of the online player with that UUID. Returns true only
     * when a loaded vault slot was cleared and storage deletion was requested.
     */
    public boolean deleteVault(UUID playerUUID, int vaultNumber) {
        int vaultQuantity = getPlayerVaultCount(Bukkit.getPlayer(playerUUID));

        if (vaultNumber >= vaultQuantity) {
            main.getLogger().warning("Intento de eliminar un vault inválido para el jugador UUID: " + playerUUID);
            return false;
        }

        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            // Empties the in-memory slot and hands the deletion to storage, so reopening the vault
            // or restarting does not bring the items back.
            vaults[vaultNumber].clear();
            storageManager.deleteVaultData(playerUUID, vaultNumber);
            return true;
        } else {
            main.getLogger().warning("Vault inexistente al intentar eliminar para el jugador UUID: " + playerUUID);
            return false;
        }
    }

    public CompletableFuture<Void> savePlayerVaultsOnDisconnect(Player player) {
        // Uses the same asynchronous save as any other full save.
        return saveVaultForPlayer(player.getUniqueId());
    }

    /**
     * Runs on the common pool and blocks that thread in join until every per-vault save has
     * finished. An unloaded player produces no saves and the future completes at once. A vault
     * with no recorded icon is saved with a null icon.
     */
    public CompletableFuture<Void> saveVaultForPlayer(UUID playerUUID) {
        return CompletableFuture.runAsync(() -> {
            Inventory[] vaults = playerVaults.get(playerUUID);

            if (vaults != null) {
                CompletableFuture<?>[] saves = new CompletableFuture<?>[vaults.length];
                for (int i = 0; i < vaults.length; i++) {
                    int vaultNumber = i;
                    ItemStack vaultIcon = getVaultIcon(playerUUID, vaultNumber);

                    InventorySerializer.isInventoryEmpty(vaults[vaultNumber]);

                    // Each vault is saved with its own future, and a failure is only logged. This
                    // method's future completes when all of them finish.
                    saves[i] = storageManager.saveVaultData(playerUUID, vaultNumber, vaults[vaultNumber], vaultIcon)
                            .exceptionally(ex -> {
                                main.getLogger().severe("Error al guardar el vault " + (vaultNumber + 1) + " para el jugador UUID: " + playerUUID + ": " + ex.getMessage());
                                ex.printStackTrace();
                                return null;
                            });
                }
                CompletableFuture.allOf(saves).join();
            }
        });
    }

    /**
     * Swaps the manager here and on main, then starts reloading every online player from the new
     * store. The reloads are not awaited, so the returned future completes before they finish.
     * Each reload replaces in-memory vaults with stored data, or with empty vaults when the new
     * store has too few.
     */
    public CompletableFuture<Void> switchStorageManager(StorageManager newStorageManager) {
        return CompletableFuture.runAsync(() -> {
            this.storageManager = newStorageManager;
            main.storageManager = newStorageManager;
            Bukkit.getOnlinePlayers().forEach(this::loadVaultForPlayer);
            main.getLogger().info("Modo de almacenamiento cambiado y vaults recargados para todos los jugadores en línea.");
        });
    }

    public void updateCache(UUID playerUUID, Inventory[] vaults) {
        // Stores the given array itself; no copy is made here.
        inventoryCache.put(playerUUID, vaults);
    }

    public void clearCache(UUID playerUUID) {
        inventoryCache.remove(playerUUID);
    }

    public boolean areVaultsLoaded(UUID playerUUID) {
        // True once any load or initialisation has put an array for this player, even an empty
        // one.
        return playerVaults.containsKey(playerUUID);
    }

    /**
     * Checks every permission from 1 to 15000 and keeps the highest one granted. A player holding
     * .5 and .20 gets 20; a player holding none gets 0, and then every vault number fails the
     * range checks. This runs on each open, icon change and page-button click.
     */
    public int getPlayerVaultCount(Player player) {
        int maxQuantity = 0;
        for (int i = 1; i <= 15000; i++) {
            String permission = "cocovaults.quantity." + i;
            if (player.hasPermission(permission)) {
                maxQuantity = i;
            }
        }
        return maxQuantity;
    }

    public Inventory[] getCachedVaults(UUID playerUUID) {
        return inventoryCache.get(playerUUID);
    }

    public ItemStack getVaultIcon(UUID playerUUID, int vaultNumber) {
        // Returns null when no icon is recorded for that player or vault.
        return vaultIcons.getOrDefault(playerUUID, new ConcurrentHashMap<>()).get(vaultNumber);
    }

    public Inventory[] getPlayerVaults(UUID playerUUID) {
        return playerVaults.get(playerUUID);
    }

    public Player getInventoryOwner(Inventory inventory) {
        return inventoryOwners.get(inventory);
    }

    public int getVaultNumber(Inventory inventory) {
        // Returns -1 for inventories that are not registered admin copies.
        return inventoryVaultNumbers.getOrDefault(inventory, -1);
    }

    /**
     * Clears the name-keyed records and the GUI flag for this player.
     */
    public void removeOpenedVault(Player player) {
        String playerName = player.getName();
        openedVaults.remove(playerName);
        guiInventories.remove(playerName);
        guiOpenedVaults.remove(player.getUniqueId());
    }

    /**
     * Drops every per-inventory record of an admin copy so later checks no longer treat it as the
     * plugin's.
     */
    public void removeOpenedAdminVault(Player player, Inventory inventory) {
        adminInventories.remove(inventory);
        inventoryOwners.remove(inventory);
        inventoryVaultNumbers.remove(inventory); // Remover el número de vault
        openedInventories.remove(inventory);
        main.getLogger().info("Inventario administrativo cerrado para el jugador: " + player.getName());
    }

    public boolean isAdminInventory(Inventory inventory) {
        return adminInventories.containsKey(inventory);
    }

    /**
     * Writes each vault with its icon one after another on the calling thread, using storage's
     * synchronous save; nothing happens for a player with no loaded vaults.
     */
    public void saveVaultForPlayerSync(UUID playerUUID) {
        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults != null) {
            for (int i = 0; i < vaults.length; i++) {
                ItemStack vaultIcon = getVaultIcon(playerUUID, i);
                storageManager.saveVaultDataSync(playerUUID, i, vaults[i], vaultIcon);
            }
        }
    }
}
