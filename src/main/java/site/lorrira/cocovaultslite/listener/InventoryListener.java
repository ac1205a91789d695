/*
 * Routes Bukkit inventory events for vaults, vault menus and admin views to CocoVaults, and every
 * handler first stamps the player's last-activity time. Clicks and drags into a vault are checked
 * against the item blacklist and then refresh the player's cached vault array. Closing a vault
 * schedules an asynchronous save, after which the task updates CocoVaults' cache and stored vault.
 * A per-player ReentrantLock wraps the cache refreshes and close handling, but it covers only the
 * scheduling of that save.
 */
package site.lorrira.cocovaultslite.listener;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.config.ConfigLoader;
import site.lorrira.cocovaultslite.plugin.CocoVaults;
import site.lorrira.cocovaultslite.storage.StorageManager;

public class InventoryListener implements Listener {

    private final Main main;
    private final ConfigLoader configLoader;
    private final CocoVaults cocoVaults;
    private final StorageManager storageManager;
    /**
     * One lock per player UUID, created on demand by getLock; no entry is removed in this class.
     */
    private final ConcurrentHashMap<UUID, ReentrantLock> inventoryLocks = new ConcurrentHashMap<>();

    public InventoryListener(
            Main main,
            ConfigLoader configLoader,
            CocoVaults cocoVaults,
            StorageManager storageManager
    ) {
        this.main = main;
        this.configLoader = configLoader;
        this.cocoVaults = cocoVaults;
        this.storageManager = storageManager;
    }

    private ReentrantLock getLock(UUID playerUUID) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two threads asking for the same UUID
        // get the same lock.
        return inventoryLocks.computeIfAbsent(playerUUID, uuid -> new ReentrantLock());
    }

    /**
     * LOWEST priority runs this before handlers at higher priorities; the cast assumes the viewer
     * is a Player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        Player player = (Player) event.getPlayer();

        updatePlayerLastActivity(player);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {

        Player player = (Player) event.getWhoClicked();

        updatePlayerLastActivity(player);

        Inventory clickedInventory = event.getClickedInventory();

        // getClickedInventory is null when the click lands outside the window, so nothing else is
        // checked.
        if (clickedInventory == null) {
            return;
        }

        // Menu inventories are tested before vaults, and clicks in menus and the vault GUI are
        // cancelled so items cannot be taken; handleInventoryClick then acts on the click.
        if (cocoVaults.isGuiInventory(clickedInventory)) {
            event.setCancelled(true);

            cocoVaults.handleInventoryClick(event);
        } else if (cocoVaults.isPluginInventory(clickedInventory)) {

            if (cocoVaults.isVaultGUI(clickedInventory)) {
                event.setCancelled(true);

                cocoVaults.handleInventoryClick(event);
            } else if (cocoVaults.isVault(clickedInventory)) {
                handleVaultClick(event, player, clickedInventory);
            }
        } else if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && cocoVaults.isVault(event.getInventory())) {
            // A shift-click in the player's own inventory moves the item into the open vault.
            handleVaultClick(event, player, event.getInventory());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();

        updatePlayerLastActivity(player);

        Inventory inventory = event.getInventory();

        if (cocoVaults.isVault(inventory)) {

            // The event is cancelled if any new item is blacklisted, and one message goes out per
            // blacklisted item, so dragging one across three slots sends three; the cache is
            // refreshed below even when cancelled.
            event.getNewItems().values().forEach(item -> {
                if (cocoVaults.isItemBlacklisted(item)) {
                    event.setCancelled(true);

                    player.sendMessage(configLoader.getPrefixedMessage("Blacklisted-Item"));
                }
            });

            getLock(player.getUniqueId()).lock();

            try {
                updateCacheWithSingleInventory(player.getUniqueId(), inventory);
            } finally {
                getLock(player.getUniqueId()).unlock();
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        if (cocoVaults.isVaultGUI(event.getInventory())) {
            cocoVaults.playerCurrentPages.remove(playerUUID);
        }

        updatePlayerLastActivity(player);

        Inventory closedInventory = event.getInventory();

        getLock(playerUUID).lock();

        try {
            // A vault closed directly, or one reached through the GUI, is saved under the closing
            // player's own UUID.
            if (cocoVaults.isVault(closedInventory) || cocoVaults.isGuiOpenedVault(playerUUID)) {

                handleVaultClose(playerUUID, closedInventory, player);

                cocoVaults.removeOpenedVault(player);
            } else if (cocoVaults.isAdminInventory(closedInventory)) {

                // An admin view is saved to its owner's vault, so the owner's lock is taken too;
                // ReentrantLock lets this pass when the admin is the owner and already holds it.
                Player owner = cocoVaults.getInventoryOwner(closedInventory);

                getLock(owner.getUniqueId()).lock();

                try {
                    handleAdminVaultClose(owner.getUniqueId(), closedInventory, cocoVaults.getVaultNumber(closedInventory), player);
                } finally {
                    getLock(owner.getUniqueId()).unlock();
                }

                cocoVaults.removeOpenedAdminVault(player, closedInventory);
            }
        } finally {
            getLock(playerUUID).unlock();
        }

        // Holds when the closed inventory is a vault that is not both a vault GUI and an admin
        // inventory; the message is sent at once, while the scheduled save may still be running.
        if ((!cocoVaults.isVaultGUI(closedInventory) && cocoVaults.isVault(closedInventory) || (!cocoVaults.isAdminInventory(closedInventory) && cocoVaults.isVault(closedInventory)))) {
            player.sendMessage(configLoader.getPrefixedMessage("Saved-Vault"));
        }
    }

    private void handleVaultClick(InventoryClickEvent event, Player player, Inventory clickedInventory) {
        // Current, cursor and hotbar items are checked in turn; the first blacklisted one cancels
        // the click, messages the player and returns before the cache refresh.
        ItemStack currentItem = event.getCurrentItem();

        ItemStack cursorItem = event.getCursor();

        if (currentItem != null && cocoVaults.isItemBlacklisted(currentItem)) {
            event.setCancelled(true);

            player.sendMessage(configLoader.getPrefixedMessage("Blacklisted-Item"));

            return;
        }

        if (cursorItem != null && cocoVaults.isItemBlacklisted(cursorItem)) {
            event.setCancelled(true);

            player.sendMessage(configLoader.getPrefixedMessage("Blacklisted-Item"));

            return;
        }

        // A number key swaps that hotbar slot's item into the clicked slot.
        ItemStack hotbarItem = event.getHotbarButton() >= 0 ? player.getInventory().getItem(event.getHotbarButton()) : null;

        if (hotbarItem != null && cocoVaults.isItemBlacklisted(hotbarItem)) {
            event.setCancelled(true);

            player.sendMessage(configLoader.getPrefixedMessage("Blacklisted-Item"));

            return;
        }

        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && cocoVaults.isItemBlacklisted(currentItem)) {
            event.setCancelled(true);

            player.sendMessage(configLoader.getPrefixedMessage("Blacklisted-Item"));
        }

        getLock(player.getUniqueId()).lock();

        try {
            updateCacheWithSingleInventory(player.getUniqueId(), clickedInventory);
        } finally {
            getLock(player.getUniqueId()).unlock();
        }
    }

    private void handleVaultClose(UUID playerUUID, Inventory closedInventory, Player player) {
        // The body runs on a worker thread, so the lock held by onInventoryClose does not cover
        // it.
        Bukkit.getScheduler().runTaskAsynchronously(main, () -> {

            // Uses the cached array when present, otherwise getPlayerVaults; the matching index is
            // the vault number, so closing the third vault saves under index 2.
            Inventory[] vaults = cocoVaults.getCachedVaults(playerUUID);

            if (vaults == null) {
                vaults = cocoVaults.getPlayerVaults(playerUUID);
            }

            for (int i = 0; i < vaults.length; i++) {
                if (vaults[i].equals(closedInventory)) {

                    ItemStack vaultIcon = cocoVaults.getVaultIcon(playerUUID, i);

                    // join blocks this worker until the write completes, so the cache is updated
                    // only after the data is stored. main holds the manager a reload switched to.
                    main.storageManager.saveVaultData(playerUUID, i, closedInventory, vaultIcon).join();

                    vaults[i] = closedInventory;

                    cocoVaults.updateCache(playerUUID, vaults);

                    cocoVaults.updatePlayerVault(playerUUID, i, closedInventory, vaultIcon);

                    break;
                }
            }

            // Runs whether or not any vault matched, so the updateCache above is followed by
            // clearing this player's cache.
            cocoVaults.clearCache(playerUUID);
        });
    }

    private void handleAdminVaultClose(UUID ownerUUID, Inventory closedInventory, int vaultNumber, Player admin) {
        // The vault number comes from the admin inventory rather than from a search.
        Bukkit.getScheduler().runTaskAsynchronously(main, () -> {
            ItemStack vaultIcon = cocoVaults.getVaultIcon(ownerUUID, vaultNumber);

            main.storageManager.saveVaultData(ownerUUID, vaultNumber, closedInventory, vaultIcon).join();

            cocoVaults.updatePlayerVault(ownerUUID, vaultNumber, closedInventory, vaultIcon);

            // Messages are sent from a task back on the main thread; the admin gets one only when
            // not the owner, so an admin closing their own vault is told once.
            Bukkit.getScheduler().runTask(main, () -> {
                Player owner = Bukkit.getPlayer(ownerUUID);

                if (owner != null) {
                    owner.sendMessage(configLoader.getPrefixedMessage("Saved-Vault"));
                }

                if (admin != null && !admin.getUniqueId().equals(ownerUUID)) {
                    admin.sendMessage(configLoader.getPrefixedMessage("Saved-Vault"));
                }
            });
        });
    }

    private void updateCacheWithSingleInventory(UUID playerUUID, Inventory inventory) {
        // On a match the inventory is written back and the whole array passed to updateCache; with
        // no match the cache is left untouched.
        Inventory[] vaults = cocoVaults.getCachedVaults(playerUUID);

        if (vaults == null) {
            vaults = cocoVaults.getPlayerVaults(playerUUID);
        }

        for (int i = 0; i < vaults.length; i++) {
            if (vaults[i].equals(inventory)) {

                vaults[i] = inventory;

                cocoVaults.updateCache(playerUUID, vaults);

                break;
            }
        }
    }

    private void updatePlayerLastActivity(Player player) {
        main.playerLastActivity.put(player.getUniqueId(), System.currentTimeMillis());
    }

}
