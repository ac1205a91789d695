/*
 * Handles Bukkit inventory events for the vault plugin. Every open, click, drag and close stamps
 * the player's last-activity time, and clicks in plugin GUIs are cancelled and passed to
 * CocoVaults. Items matching the blacklist are kept out of vaults, and after a vault click or drag
 * the player's cached vault array is refreshed. Closing a vault, or an admin view of another
 * player's vault, saves it through StorageManager. Cache work for a player runs under that
 * player's ReentrantLock from inventoryLocks, which getLock creates on first use.
 */
package site.lorrira.cocovaultslt.listeners;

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

import site.lorrira.cocovaultslt.Main;
import site.lorrira.cocovaultslt.config.ConfigLoader;
import site.lorrira.cocovaultslt.plugin.CocoVaults;
import site.lorrira.cocovaultslt.storage.StorageManager;

public class InventoryListener implements Listener {

    private final Main main;
    private final ConfigLoader configLoader;
    private final CocoVaults cocoVaults;
    private final StorageManager storageManager;

    /**
     * One lock per player UUID; computeIfAbsent gives every caller with the same UUID the same
     * lock object.
     */
    private final ConcurrentHashMap<UUID, ReentrantLock> inventoryLocks = new ConcurrentHashMap<>();

    public InventoryListener(Main main, ConfigLoader configLoader, CocoVaults cocoVaults, StorageManager storageManager) {
        this.main = main;
        this.configLoader = configLoader;
        this.cocoVaults = cocoVaults;
        this.storageManager = storageManager;
    }

    private ReentrantLock getLock(UUID playerUUID) {
        return inventoryLocks.computeIfAbsent(playerUUID, uuid -> new ReentrantLock());
    }

    /**
     * LOWEST priority makes this run before other handlers for the event; it only records
     * activity.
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
        if (clickedInventory == null) return;

        // GUI inventories are checked first. Within plugin inventories a vault GUI is routed like
        // a GUI, while a real vault goes through the blacklist and cache path.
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
            // A shift-click in the player's own inventory moves the item into the open vault, so
            // it goes through the vault's blacklist checks too.
            handleVaultClick(event, player, event.getInventory());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();
        updatePlayerLastActivity(player);

        Inventory inventory = event.getInventory();
        if (cocoVaults.isVault(inventory)) {
            // Each new slot is checked on its own, so dragging a blacklisted item across three
            // slots cancels the drag but sends the message three times.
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

        updatePlayerLastActivity(player);

        Inventory closedInventory = event.getInventory();

        // For an admin view the owner's lock is taken inside this one; because ReentrantLock is
        // reentrant, an admin closing a view of their own vault does not block on it.
        getLock(playerUUID).lock();
        try {
            if (cocoVaults.isVault(closedInventory) || cocoVaults.isGuiOpenedVault(playerUUID)) {
                handleVaultClose(playerUUID, closedInventory, player);
                cocoVaults.removeOpenedVault(player);
            } else if (cocoVaults.isAdminInventory(closedInventory)) {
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

        // Reduces to: the closed inventory is a vault and is not both a vault GUI and an admin
        // view. Example: a plain vault gets the message; an inventory that is both a vault GUI and
        // an admin view does not.
        if (!cocoVaults.isVaultGUI(closedInventory) && cocoVaults.isVault(closedInventory) ||
                (!cocoVaults.isAdminInventory(closedInventory) && cocoVaults.isVault(closedInventory))) {
            player.sendMessage(configLoader.getPrefixedMessage("Saved-Vault"));
        }

    }

    /**
     * Checks, in order, the slot item, the cursor item and the hotbar item a number key would swap
     * in, returning at the first blacklisted one, and then refreshes the player's cache entry.
     */
    private void handleVaultClick(InventoryClickEvent event, Player player, Inventory clickedInventory) {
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
        // The lookup, the copy of the contents and the cache updates run on the main thread, where
        // the vault can next be changed; saveVaultData writes the copy off the main thread.
        Inventory[] vaults = cocoVaults.getCachedVaults(playerUUID);
        if (vaults == null) {
            vaults = cocoVaults.getPlayerVaults(playerUUID);
        }

        for (int i = 0; i < vaults.length; i++) {
            if (vaults[i].equals(closedInventory)) {
                ItemStack vaultIcon = cocoVaults.getVaultIcon(playerUUID, i);
                // The title is the Player-Vault GUI name with %vault% replaced by the 1-based
                // number, so index 0 becomes 1.
                Inventory vaultCopy = Bukkit.createInventory(null, closedInventory.getSize(), configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1)));
                vaultCopy.setContents(closedInventory.getContents());
                storageManager.saveVaultData(playerUUID, i, vaultCopy, vaultIcon);
                vaults[i] = closedInventory;
                cocoVaults.updateCache(playerUUID, vaults);
                cocoVaults.updatePlayerVault(playerUUID, i, closedInventory, vaultIcon);
                break;
            }
        }
        // Runs after the loop whether or not a matching vault was found.
        cocoVaults.clearCache(playerUUID);
    }

    /**
     * The whole save runs as an async task, so the owner lock taken in onInventoryClose is
     * released once the task is scheduled, before the write happens.
     */
    private void handleAdminVaultClose(UUID ownerUUID, Inventory closedInventory, int vaultNumber, Player admin) {
        Bukkit.getScheduler().runTaskAsynchronously(main, () -> {
            ItemStack vaultIcon = cocoVaults.getVaultIcon(ownerUUID, vaultNumber);
            // join blocks this background thread until the write finishes, so the vault update and
            // the messages come only after the save completes.
            storageManager.saveVaultData(ownerUUID, vaultNumber, closedInventory, vaultIcon).join();
            cocoVaults.updatePlayerVault(ownerUUID, vaultNumber, closedInventory, vaultIcon);

            Bukkit.getScheduler().runTask(main, () -> {
                Player owner = Bukkit.getPlayer(ownerUUID);
                if (owner != null) {
                    owner.sendMessage(configLoader.getPrefixedMessage("Saved-Vault"));
                }
                // An admin who owns the vault already got the owner message, so only a different
                // admin gets a second one.
                if (admin != null && !admin.getUniqueId().equals(ownerUUID)) {
                    admin.sendMessage(configLoader.getPrefixedMessage("Saved-Vault"));
                }
            });
        });
    }

    /**
     * Finds the inventory in the player's cached array, falling back to the stored vaults, and
     * writes the array back to the cache; an inventory that matches no slot leaves the cache
     * untouched. Callers hold the player's lock.
     */
    private void updateCacheWithSingleInventory(UUID playerUUID, Inventory inventory) {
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

    /**
     * Stores the current time in milliseconds under the player's UUID, replacing the previous
     * value.
     */
    private void updatePlayerLastActivity(Player player) {
        main.playerLastActivity.put(player.getUniqueId(), System.currentTimeMillis());
    }
}
