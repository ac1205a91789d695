/*
 * Keeps each player's vaults as arrays of 54-slot inventories in memory, along with their icons,
 * and fills them asynchronously from the StorageManager. From that state it draws a paged
 * vault-list GUI, opens a vault for its owner or a copy of it for an admin, and writes the vaults
 * back to a per-player YAML file. Loading must finish before a vault can open, so both open paths
 * start a load and call themselves again when playerVaults has no entry. openedVaults records
 * which vault each player has open, and keepOpenVault uses it so a reload never replaces the live
 * inventory. Inventory-keyed maps let other handlers tell list GUIs, owner vaults and admin copies
 * apart.
 */
package site.lorrira.cocovaultslt.plugin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import site.lorrira.cocovaultslt.Main;
import site.lorrira.cocovaultslt.config.ConfigLoader;
import site.lorrira.cocovaultslt.storage.StorageManager;
import site.lorrira.cocovaultslt.util.InventorySerializer;

public class CocoVaults implements Listener {

    private final Main main;
    private final ConfigLoader configLoader;
    private StorageManager storageManager;
    /**
     * Vault arrays indexed by 0-based vault number. The length is set by the load, so it can
     * differ from the player's current permission count.
     */
    private final Map<UUID, Inventory[]> playerVaults;
    /**
     * Per player, vault index to icon. A vault with no entry is drawn as a plain chest in the list
     * GUI.
     */
    private final Map<UUID, Map<Integer, ItemStack>> vaultIcons;
    /**
     * Player UUID string to the list GUI page that player has open. isVaultGUI searches the
     * values.
     */
    private final Map<String, Inventory> guiInventories;
    /**
     * Player name to the 0-based index of the vault that player opened through
     * openAndRegisterVault. It is read by keepOpenVault and isPlayerViewingVault and cleared by
     * removeOpenedVault.
     */
    private final Map<String, Integer> openedVaults;
    /**
     * Every vault inventory opened by its owner. isVault and isPluginInventory test membership in
     * it.
     */
    private final CopyOnWriteArraySet<Inventory> openedInventories;

    /**
     * The next three maps describe admin copies and are cleared together by
     * removeOpenedAdminVault. inventoryOwners also gets owner-opened vaults through
     * registerOpenedInventory.
     */
    private final ConcurrentHashMap<Inventory, Integer> inventoryVaultNumbers;
    private final ConcurrentHashMap<Inventory, Player> inventoryOwners;
    private final ConcurrentHashMap<Inventory, Boolean> adminInventories;
    /**
     * Players who had the list GUI opened. The entry is removed in removeOpenedVault.
     */
    private final Set<UUID> guiOpenedVaults = ConcurrentHashMap.newKeySet();
    /**
     * Holds the same array objects as playerVaults wherever updateCache is called with them.
     */
    private final ConcurrentHashMap<UUID, Inventory[]> inventoryCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ReentrantLock> inventoryLocks = new ConcurrentHashMap<>();
    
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

        // Runs last so every map exists before a load callback writes to it. The constructor
        // returns before any load finishes.
        loadVaults();
    }
    
    private void loadVaults() {
        // The per-player futures are not awaited, so the players' loads run independently and one
        // failure does not stop the others.
        CompletableFuture.runAsync(() -> {
            Bukkit.getOnlinePlayers().forEach(this::loadVaultForPlayer);
        });
    }

    /**
     * Returns a future that always completes normally, because the exceptionally step turns a
     * failure into null. Callers chaining thenRun therefore still run after a failed load and must
     * check areVaultsLoaded. The vault count comes from the player's permissions at call time, and
     * the player's last-activity time is recorded before storage is asked.
     */
    public CompletableFuture<Void> loadVaultForPlayer(Player player) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getVaultQuantity(player);
        main.playerLastActivity.put(player.getUniqueId(), System.currentTimeMillis());

        return storageManager.loadVaultData(playerUUID, vaultQuantity)
            .thenAccept(vaults -> {
                // A stored array longer than the permission count is kept whole. For example,
                // quantity 3 with 5 stored vaults keeps all 5, while quantity 3 with 2 stored
                // vaults falls through to three new empty vaults.
                if (vaults != null && vaults.length >= vaultQuantity) {
                    keepOpenVault(player, vaults);
                    updateCache(playerUUID, vaults);
                    playerVaults.put(playerUUID, vaults);
                    // Stored icons fill only vaults with no icon in memory yet, so an icon set by
                    // the icon command and not saved yet is kept.
                    for (int i = 0; i < vaultQuantity; i++) {
                        // Both computeIfAbsent steps record nothing when the function returns
                        // null, so a vault with no stored icon gets no entry. join blocks this
                        // callback until each icon has loaded.
                        vaultIcons.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
                                .computeIfAbsent(i, k -> storageManager.loadVaultIcon(playerUUID, k).join());
                    }
                    main.getLogger().info("Vaults loaded successfully for player: " + player.getName());
                } else {
                    Inventory[] newVaults = new Inventory[vaultQuantity];
                    for (int i = 0; i < vaultQuantity; i++) {
                        // A holder-less six-row inventory, titled from the same GUI-Item-Name
                        // template the list GUI uses for its labels.
                        newVaults[i] = Bukkit.createInventory(null, 54, configLoader.getGuiName("GUI-Item-Name").replace("%vault%", String.valueOf(i + 1)));
                    }
                    keepOpenVault(player, newVaults);
                    updateCache(playerUUID, newVaults);
                    playerVaults.put(playerUUID, newVaults);
                    main.getLogger().info("New vaults created for player: " + player.getName());
                }
            })
            .exceptionally(ex -> {
                ex.printStackTrace();
                // This message goes to the player whose vaults failed to load, which in the admin
                // path is the target rather than the admin.
                player.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
                main.getLogger().severe("Error loading vaults for player: " + player.getName() + " - " + ex.getMessage());
                return null;
            });
    }

    public void openVaultGUI(Player player, int page) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getVaultQuantity(player);
        // Slots 0 to 44 hold vault icons and the bottom row holds the page arrows. For example,
        // page 2 with 100 vaults gives startIndex 45 and endIndex 90, placing vault index 45 in
        // slot 0 and showing the next arrow because 90 < 100.
        int vaultsPerPage = 45;
        int startIndex = (page - 1) * vaultsPerPage;
        int endIndex = Math.min(startIndex + vaultsPerPage, vaultQuantity);

        // The permission count is read on the calling thread, but the inventory is built and
        // opened on the main thread.
        Bukkit.getScheduler().runTask(main, () -> {
            String guiTitle = configLoader.getGuiName("Vault-List-GUI").replace("%page%", String.valueOf(page));
            Inventory gui = Bukkit.createInventory(null, 54, guiTitle);

            ItemStack glassPane = new ItemStack(Material.GLASS_PANE);
            ItemMeta meta = glassPane.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(" ");
                glassPane.setItemMeta(meta);
            }

            // Every slot gets the filler first. The icons and arrows then overwrite their own
            // slots, so unused slots and the rest of the bottom row stay as blank panes.
            for (int i = 0; i < gui.getSize(); i++) {
                gui.setItem(i, glassPane);
            }

            for (int i = startIndex; i < endIndex; i++) {
                int slot = i - startIndex;
                // When an icon is stored, the stack in vaultIcons itself is taken and renamed
                // below, so the stored icon keeps the vault label. Only the chest default is a new
                // stack each time.
                ItemStack vaultItem = vaultIcons.getOrDefault(playerUUID, new ConcurrentHashMap<>()).getOrDefault(i, new ItemStack(Material.CHEST));
                ItemMeta vaultMeta = vaultItem.getItemMeta();
                if (vaultMeta != null) {
                    // handleInventoryClick parses this label back into a vault number, so its last
                    // space-separated word must stay the number.
                    vaultMeta.setDisplayName(configLoader.getGuiName("GUI-Item-Name").replace("%vault%", String.valueOf(i + 1)));
                    vaultItem.setItemMeta(vaultMeta);
                }
                gui.setItem(slot, vaultItem);
            }

            if (page > 1) {
                ItemStack previousPage = new ItemStack(Material.ARROW);
                ItemMeta previousMeta = previousPage.getItemMeta();
                if (previousMeta != null) {
                    previousMeta.setDisplayName(configLoader.getGuiName("Previous-Page-Button"));
                    previousPage.setItemMeta(previousMeta);
                }
                // Slot 45 holds the previous arrow and slot 53 the next arrow. The click handler
                // tells them apart by display name alone, not by slot.
                gui.setItem(45, previousPage);
            }

            if (endIndex < vaultQuantity) {
                ItemStack nextPage = new ItemStack(Material.ARROW);
                ItemMeta nextMeta = nextPage.getItemMeta();
                if (nextMeta != null) {
                    nextMeta.setDisplayName(configLoader.getGuiName("Next-Page-Button"));
                    nextPage.setItemMeta(nextMeta);
                }
                gui.setItem(53, nextPage);
            }

            player.openInventory(gui);
            // Keyed by the player's UUID string, so opening a new page replaces that player's
            // previous GUI entry used by isVaultGUI. Put after openInventory, whose close of the
            // previous page removes that player's entry.
            guiInventories.put(playerUUID.toString(), gui);
            guiOpenedVaults.add(playerUUID);
        });
    }


    public void registerOpenedInventory(Player player, Inventory inventory) {
        openedInventories.add(inventory);
        inventoryOwners.put(inventory, player);
    }

    /**
     * Only clicks whose clicked inventory is the player's current list GUI are handled, and every
     * such click is cancelled so nothing can be taken from or put into the list.
     */
    public void handleInventoryClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        Inventory clickedInventory = event.getClickedInventory();

        if (clickedInventory == null) {
            return;
        }

        if (isVaultGUI(clickedInventory)) {
            event.setCancelled(true);

            ItemStack clickedItem = event.getCurrentItem();
            if (clickedItem != null && clickedItem.getType() != Material.AIR) {
                if (clickedItem.getType() == Material.ARROW) {
                    // The page comes from the open view's title rather than from stored state, so
                    // a changed Vault-List-GUI template changes how it is read.
                    int currentPage = getCurrentPage(player);
                    if (clickedItem.getItemMeta().getDisplayName().equals(configLoader.getGuiName("Previous-Page-Button"))) {
                        openVaultGUI(player, currentPage - 1);
                    } else if (clickedItem.getItemMeta().getDisplayName().equals(configLoader.getGuiName("Next-Page-Button"))) {
                        openVaultGUI(player, currentPage + 1);
                    }
                } else {
                    String displayName = clickedItem.getItemMeta().getDisplayName();
                    // The prefix is the item-name template with %vault% removed, compared against
                    // the raw name before colour codes are stripped.
                    if (displayName != null && displayName.startsWith(configLoader.getGuiName("GUI-Item-Name").replace("%vault%", ""))) {
                        // Strips section-sign colour and format codes so the last word is a plain
                        // number. For example, with a template of "Vault %vault%", the name "Vault
                        // 7" yields "7", index 6, and the command "cocovaults 7".
                        String cleanedName = displayName.replaceAll("§[0-9a-fk-or]", "");
                        String[] parts = cleanedName.split(" ");
                        try {
                            int vaultNumber = Integer.parseInt(parts[parts.length - 1]) - 1;
                            // Checked against the clicker's current permissions, so a vault label
                            // left on screen after a permission was lost is refused.
                            if (vaultNumber < getVaultQuantity(player)) {
                                // The list closes before the command runs, so the vault opens in
                                // its place.
                                player.closeInventory();
                                player.performCommand("cocovaults " + (vaultNumber + 1));
                            } else {
                                player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
                            }
                        } catch (NumberFormatException e) {
                            player.sendMessage(configLoader.getPrefixedMessage("Analysis-Error"));
                        }
                    }
                }
            }
        }
    }

    // Highest N among the player's cocovaults.quantity.N permissions.
    public int getVaultQuantity(Player player) {
        // Every call makes 15000 permission lookups. A player with no such permission gets 0,
        // which makes every vault-number check in this class refuse.
        int maxQuantity = 0;
        for (int i = 1; i <= 15000; i++) {
            String permission = "cocovaults.quantity." + i;
            if (player.hasPermission(permission)) {
                maxQuantity = i;
            }
        }
        return maxQuantity;
    }

    public int getCurrentPage(Player player) {
        try {
            String title = player.getOpenInventory().getTitle();
            // Removing %page% leaves the fixed part of the title. For example, a template of
            // "Vaults %page%" gives "Vaults ", and the title "Vaults 3" parses to 3.
            String expectedTitle = configLoader.getGuiName("Vault-List-GUI").replace("%page%", "");
            if (!title.startsWith(expectedTitle)) {
                return 1;
            }
            String[] titleParts = title.replace(expectedTitle, "").split(" ");
            return Integer.parseInt(titleParts[titleParts.length - 1]);
        } catch (Exception e) {
            player.sendMessage(configLoader.getPrefixedMessage("Analysis-Error"));
            return 1;
        }
    }
    
    public boolean isVaultGUI(Inventory inventory) {
        // Only the latest page per player is in the map, so a stale earlier page no longer counts
        // as a list GUI.
        return guiInventories.containsValue(inventory);
    }

    public CompletableFuture<Void> saveVaultForPlayer(UUID playerUUID) {
        // Runs off the main thread and does nothing when the player has no vaults in memory. Each
        // vault index gets its own load, edit and write of the same file.
        return CompletableFuture.runAsync(() -> {
            Inventory[] vaults = playerVaults.get(playerUUID);
            if (vaults != null) {
                for (int i = 0; i < vaults.length; i++) {
                    ItemStack vaultIcon = getVaultIcon(playerUUID, i);
                    boolean isEmpty = InventorySerializer.isInventoryEmpty(vaults[i]);

                    File playerFile = new File(main.getDataFolder() + "/vaults", playerUUID + ".yml");
                    // Each round holds the storage manager's lock, as its vault saves do, so a
                    // save running at the same time does not rewrite the file from a stale read.
                    synchronized (storageManager) {
            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);

            // An empty vault loses its whole section, icon included, so an icon set on an empty
            // vault is not written.
            if (isEmpty) {
                playerData.set("vaults." + i, null);
            } else {
                String serializedInventory = InventorySerializer.serializeInventory(vaults[i]);
                String serializedIcon = InventorySerializer.serializeItemStack(vaultIcon);

                playerData.set("vaults." + i + ".inventory", serializedInventory);
                playerData.set("vaults." + i + ".icon", serializedIcon);
        }

        // A failed write is logged for that vault only, and the loop goes on to the next index.
        try {
            playerData.save(playerFile);
        } catch (IOException e) {
            main.getLogger().severe("Error saving data to YAML for player " + playerUUID + " vault number " + i + ": " + e.getMessage());
            e.printStackTrace();
        }
                    }
    }
}
        });
    }

    /**
     * Freshly loaded vaults take the one the player has open (openedVaults) in place of its stored
     * copy, so its close and later saves keep what was put in since.
     */
    private void keepOpenVault(Player player, Inventory[] vaults) {
        Integer vaultNumber = openedVaults.get(player.getName());
        // The bounds check keeps a recorded index from writing past a shorter reloaded array.
        if (vaultNumber != null && vaultNumber < vaults.length) {
            vaults[vaultNumber] = player.getOpenInventory().getTopInventory();
        }
    }

    /**
     * vaultNumber is 0-based and is checked against the target's permissions, not the admin's. The
     * admin gets a copy of the vault, and the copy is recorded with its owner and number so close
     * handling can map it back.
     */
    public void openVaultForAdmin(Player admin, Player target, int vaultNumber) {
        UUID targetUUID = target.getUniqueId();
        int vaultQuantity = getVaultQuantity(target);

        if (vaultNumber >= vaultQuantity) {
            admin.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            return;
        }

        Inventory[] vaults = playerVaults.get(targetUUID);
        // Callers other than the thenRun in this method get the same behaviour, since
        // loadVaultForPlayer itself never completes exceptionally.
        if (vaults == null) {
            // loadVaultForPlayer completes asynchronously, so the method runs again on the main
            // thread once the load has put the target's vaults in memory; after a failed load the
            // admin gets No-More-Vaults.
            loadVaultForPlayer(target).thenRun(() -> {
                if (areVaultsLoaded(targetUUID)) {
                    Bukkit.getScheduler().runTask(main, () -> openVaultForAdmin(admin, target, vaultNumber));
                } else {
                    admin.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
                }
            });
            return;
        }

        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            admin.sendMessage(configLoader.getPrefixedMessage("Opened-Vault").replace("%vault%", String.valueOf(vaultNumber + 1)));
            Inventory vault = vaults[vaultNumber];
            // The title is fixed text rather than a config entry, and it carries the 1-based
            // number and the target's name.
            String title = "Vault " + (vaultNumber + 1) + " - " + target.getName();

            // A missing slot reloads the target's whole array and replaces playerVaults with it,
            // while keeping whatever vault the target has open.
            if (vault == null) {
                storageManager.loadVaultData(targetUUID, vaultQuantity).thenAccept(vaultsData -> {
                    if (vaultsData != null && vaultNumber < vaultsData.length) {
                        keepOpenVault(target, vaultsData);
                        Inventory loadedVault = vaultsData[vaultNumber];
                        playerVaults.put(targetUUID, vaultsData);

                        Bukkit.getScheduler().runTask(main, () -> {
                            // The copy is built on the main thread from the loaded vault's size
                            // and contents, so edits in it do not reach the stored array here.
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
                Inventory adminVault = Bukkit.createInventory(null, vault.getSize(), title);
                adminVault.setContents(vault.getContents());
                openAndRegisterVaultForAdmin(admin, adminVault, target, vaultNumber);
            }
        } else {
            admin.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
        }
    }

    /**
     * The icon is stored in memory only and reaches disk with the next saveVaultForPlayer. The
     * same stack object is kept, so the list GUI later renames it.
     */
    public void setVaultIcon(Player player, int vaultNumber, ItemStack icon) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getVaultQuantity(player);

        if (vaultNumber >= vaultQuantity) {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            return;
        }

        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            vaultIcons.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>()).put(vaultNumber, icon);

            Inventory vault = vaults[vaultNumber];
            updateCache(playerUUID, vaults);
            updatePlayerVault(playerUUID, vaultNumber, vault, icon);

            player.sendMessage(configLoader.getPrefixedMessage("Changed-Icon"));
        } else {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
        }
    }


    public int getPlayerVaultCount(Player player) {
        UUID playerUUID = player.getUniqueId();
        Inventory[] vaults = playerVaults.get(playerUUID);
        // Counts the loaded array, which can differ from the current permission count. It is 0
        // before loading.
        return vaults != null ? vaults.length : 0;
    }

    public boolean isItemBlacklisted(ItemStack item) {
        return configLoader.isBlacklisted(item.getType());
    }

    public Inventory[] getPlayerVaults(UUID playerUUID) {
        return playerVaults.get(playerUUID);
    }

    public ItemStack getVaultIcon(UUID playerUUID, int vaultNumber) {
        // Returns null when the vault has no icon.
        return vaultIcons.getOrDefault(playerUUID, new ConcurrentHashMap<>()).get(vaultNumber);
    }

    public void updatePlayerVault(UUID playerUUID, int vaultNumber, Inventory newVault, ItemStack icon) {
        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            vaults[vaultNumber] = newVault;
            // A null icon leaves the existing icon in place rather than clearing it.
            if (icon != null) {
                vaultIcons.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>()).put(vaultNumber, icon);
            }
        }
    }

    /**
     * vaultNumber is 0-based. For example, 0 opens the first vault and reports "1" in the
     * Opened-Vault message.
     */
    public void openAndRegisterVault(Player player, int vaultNumber) {
        UUID playerUUID = player.getUniqueId();
        int vaultQuantity = getVaultQuantity(player);

        if (vaultNumber >= vaultQuantity) {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
            return;
        }

        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults == null) {
            // Same async gap as in the admin path: the method runs again on the main thread once
            // the load has put the player's vaults in memory.
            loadVaultForPlayer(player).thenRun(() -> {
                // After a failed load the player already received Data-Loading-Error from
                // loadVaultForPlayer, so nothing more is sent here.
                if (areVaultsLoaded(playerUUID)) {
                    Bukkit.getScheduler().runTask(main, () -> openAndRegisterVault(player, vaultNumber));
                }
            });
            return;
        }

        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            player.sendMessage(configLoader.getPrefixedMessage("Opened-Vault").replace("%vault%", String.valueOf(vaultNumber + 1)));
            Inventory vault = vaults[vaultNumber];
            // A vault in memory is opened as it is, even when empty; only a missing slot is
            // reloaded from storage, and the reloaded array replaces playerVaults for this player,
            // keeping the vault the player has open.
            if (vault == null) {
                storageManager.loadVaultData(playerUUID, vaultQuantity).thenAccept(vaultsData -> {
                    if (vaultsData != null && vaultNumber < vaultsData.length) {
                        keepOpenVault(player, vaultsData);
                        Inventory loadedVault = vaultsData[vaultNumber];
                        playerVaults.put(playerUUID, vaultsData); 
                        updateCache(playerUUID, vaultsData);
                        Bukkit.getScheduler().runTask(main, () -> {
                            player.openInventory(loadedVault);
                            // As in openVaultGUI, the open-vault index is recorded after
                            // openInventory.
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
                // Also handed to the main thread, since the command calls this from the storage
                // callback of loadVaultForPlayer.
                Bukkit.getScheduler().runTask(main, () -> {
                    player.openInventory(vault);
                    openedVaults.put(player.getName(), vaultNumber);
                    registerOpenedInventory(player, vault);
                });
            }
        } else {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
        }
    }

    public int getVaultNumber(Inventory inventory) {
        // Returns -1 for any inventory not opened through openAndRegisterVaultForAdmin, including
        // vaults opened by their owners.
        return inventoryVaultNumbers.getOrDefault(inventory, -1);
    }

    public void removeOpenedAdminVault(Player player, Inventory inventory) {
        adminInventories.remove(inventory);
        inventoryOwners.remove(inventory);
        inventoryVaultNumbers.remove(inventory);
    }
    
    public void openAndRegisterVaultForAdmin(Player admin, Inventory vault, Player owner, int vaultNumber) {
        // The admin's view opens before the copy is recorded in the three maps.
        admin.openInventory(vault);
        adminInventories.put(vault, true);
        inventoryOwners.put(vault, owner);
        inventoryVaultNumbers.put(vault, vaultNumber);
    }
    
    public Player getInventoryOwner(Inventory inventory) {
        // Covers owner-opened vaults and admin copies, and returns null for anything else.
        return inventoryOwners.get(inventory);
    }
    
    public boolean isAdminInventory(Inventory inventory) {
        return adminInventories.getOrDefault(inventory, false);
    }

    public boolean deleteVault(UUID playerUUID, int vaultNumber) {
        // The count comes from the online player with this UUID and their current permissions.
        int vaultQuantity = getVaultQuantity(Bukkit.getPlayer(playerUUID));
        if (vaultNumber >= vaultQuantity) {
            return false;
        }

        Inventory[] vaults = playerVaults.get(playerUUID);
        if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
            // Empties the vault in memory and hands the deletion to storage, so neither the open
            // path nor a later save brings the items back.
            vaults[vaultNumber].clear();
            storageManager.deleteVaultData(playerUUID, vaultNumber);
            // Returns true as soon as deletion has been handed to storage. The storage result is
            // not awaited.
            return true;
        }

        return false;
    }

    public boolean isPluginInventory(Inventory inventory) {
        // True for a list GUI page, an owner-opened vault or an admin copy, checked in that order.
        if (guiInventories.containsValue(inventory)) {
            return true;
        }

        if (openedInventories.contains(inventory)) {
            return true;
        }

        if (adminInventories.containsKey(inventory)) {
            return true;
        }

        return false;
    }

    public boolean areVaultsLoaded(UUID playerUUID) {
        return playerVaults.containsKey(playerUUID);
    }

    public Set<UUID> getAllPlayerUUIDs() {
        // A live view of playerVaults' keys, so later loads show up in it.
        return playerVaults.keySet();
    }

    public boolean isPlayerViewingVault(Player player) {
        String playerName = player.getName();
        // Checks only the recorded index against the loaded array, not which inventory the player
        // actually has open.
        if (openedVaults.containsKey(playerName)) {
            int vaultNumber = openedVaults.get(playerName);

            Inventory[] vaults = playerVaults.get(player.getUniqueId());
            if (vaults != null && vaultNumber >= 0 && vaultNumber < vaults.length) {
                return true;
            }
        }

        return false;
    }

    public Inventory[] getCachedVaults(UUID playerUUID) {
        return inventoryCache.get(playerUUID);
    }

    public void updateCache(UUID playerUUID, Inventory[] vaults) {
        // Replaces the cached array by reference, with no copy.
        inventoryCache.put(playerUUID, vaults);
    }

    public void clearCache(UUID playerUUID) {
        // Leaves playerVaults untouched, so the vaults stay loaded.
        inventoryCache.remove(playerUUID);
    }

    public boolean isGuiInventory(Inventory inventory) {
        return guiInventories.containsValue(inventory);
    }

    public boolean isGuiOpenedVault(UUID playerUUID) {
        return guiOpenedVaults.contains(playerUUID);
    }

    /**
     * Admin copies are never added to openedInventories, so they are not counted here.
     */
    public boolean isVault(Inventory inventory) {
        return openedInventories.contains(inventory);
    }

    /**
     * Clears the open-vault index and the list GUI records. openedInventories and inventoryOwners
     * keep their entries.
     */
    public void removeOpenedVault(Player player) {
        String playerName = player.getName();
        openedVaults.remove(playerName);
        guiInventories.remove(player.getUniqueId().toString());
        guiOpenedVaults.remove(player.getUniqueId());
    }

    public CompletableFuture<Void> savePlayerVaultsOnDisconnect(Player player) {
        // Saves the in-memory vaults without removing them from playerVaults or the cache.
        return saveVaultForPlayer(player.getUniqueId());
    }
}
