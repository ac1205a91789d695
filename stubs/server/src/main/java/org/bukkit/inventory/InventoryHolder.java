// Stand-in for the Bukkit API (not served by any registry): an owner of an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
