/*
 * Watches the inventories CocoVaults opens. Every open, click, drag and close counts as activity
 * for Main's inactivity check. Clicks in the vault list GUI are cancelled (CocoVaults listens to
 * the same click and acts on it), and a blacklisted item on the cursor or in a drag cannot be put
 * into a vault or an admin's copy. Closing a vault saves it for its owner: a player's own vault
 * under the slot it holds, an admin's copy into the owner's vault recorded when it was opened.
 */
package site.lorrira.cocovaults.listeners;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import site.lorrira.cocovaults.Main;
import site.lorrira.cocovaults.config.ConfigLoader;
import site.lorrira.cocovaults.plugin.CocoVaults;
import site.lorrira.cocovaults.storage.StorageManager;

public class InventoryListener implements Listener {

    private final Main main;
    private final ConfigLoader configLoader;
    private final CocoVaults cocoVaults;

    /**
     * Saves go through main.storageManager, which a reload switches, so the storage handed in here
     * is not kept.
     */
    public InventoryListener(Main main, ConfigLoader configLoader, CocoVaults cocoVaults, StorageManager storageManager) {
        this.main = main;
        this.configLoader = configLoader;
        this.cocoVaults = cocoVaults;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        markActive((Player) event.getPlayer());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        markActive(player);
        Inventory clickedInventory = event.getClickedInventory();
        if (clickedInventory == null) return;

        if (cocoVaults.isGuiInventory(clickedInventory)) {
            event.setCancelled(true);
        } else if (cocoVaults.isPluginInventory(clickedInventory)) {
            // Whatever is on the cursor goes into the clicked slot; a number key puts that hotbar
            // slot's item there instead.
            ItemStack placedItem = event.getHotbarButton() >= 0 ? player.getInventory().getItem(event.getHotbarButton()) : event.getCursor();
            if (placedItem != null && cocoVaults.isItemBlacklisted(placedItem)) {
                event.setCancelled(true);
                player.sendMessage(configLoader.getPrefixedMessage("Blacklisted-Item"));
            }
        } else if (event.isShiftClick() && cocoVaults.isPluginInventory(event.getInventory())) {
            // A shift-click in the player's own inventory moves the clicked item into the vault.
            ItemStack movedItem = event.getCurrentItem();
            if (movedItem != null && cocoVaults.isItemBlacklisted(movedItem)) {
                event.setCancelled(true);
                player.sendMessage(configLoader.getPrefixedMessage("Blacklisted-Item"));
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();
        markActive(player);
        // One blacklisted item cancels the whole drag, with a single message.
        if (cocoVaults.isPluginInventory(event.getInventory())
                && event.getNewItems().values().stream().anyMatch(cocoVaults::isItemBlacklisted)) {
            event.setCancelled(true);
            player.sendMessage(configLoader.getPrefixedMessage("Blacklisted-Item"));
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        Inventory inventory = event.getInventory();
        markActive(player);

        if (cocoVaults.isGuiInventory(inventory)) {
            cocoVaults.playerCurrentPages.remove(playerUUID);
        } else if (cocoVaults.isVault(inventory)) {
            // The slot is found by identity among the player's current vaults, which a reload
            // leaves the open vault in.
            Inventory[] vaults = cocoVaults.getPlayerVaults(playerUUID);
            for (int i = 0; vaults != null && i < vaults.length; i++) {
                if (vaults[i] == inventory) {
                    saveVault(playerUUID, i, inventory);
                }
            }
            // Ends the inactivity check's view of this vault.
            cocoVaults.removeOpenedVault(player);
        } else if (cocoVaults.isAdminInventory(inventory)) {
            // The copy's contents go into the owner's own vault inventory, so an owner who has it
            // open sees them too.
            UUID ownerUUID = cocoVaults.getInventoryOwner(inventory).getUniqueId();
            int vaultNumber = cocoVaults.getVaultNumber(inventory);
            Inventory vault = cocoVaults.getPlayerVaults(ownerUUID)[vaultNumber];
            vault.setContents(inventory.getContents());
            saveVault(ownerUUID, vaultNumber, vault);
            cocoVaults.removeOpenedAdminVault(player, inventory);
        }
    }

    /**
     * Writes the vault with its icon; the write runs off the main thread.
     */
    private void saveVault(UUID ownerUUID, int vaultNumber, Inventory vault) {
        main.storageManager.saveVaultData(ownerUUID, vaultNumber, vault, cocoVaults.getVaultIcon(ownerUUID, vaultNumber));
    }

    /**
     * Epoch milliseconds, read by the inactivity check in Main.
     */
    private void markActive(Player player) {
        main.playerLastActivity.put(player.getUniqueId(), System.currentTimeMillis());
    }
}
