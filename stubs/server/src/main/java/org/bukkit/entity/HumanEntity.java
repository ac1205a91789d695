// Stand-in for the Bukkit API (not served by any registry): a player's inventory side.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public interface HumanEntity extends CommandSender, InventoryHolder {
    UUID getUniqueId();

    /** The player's own 36 slots. */
    @Override
    Inventory getInventory();

    /** Closes the open view first; returns null when an InventoryOpenEvent handler cancelled it. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view, or the player's own (title "Crafting") when nothing is open. */
    InventoryView getOpenInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);
}
