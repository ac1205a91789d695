// Stand-in for the Bukkit API (not served by any registry): a fixed number of item slots; see standin.StandInInventory.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    /** The item in the slot, or null if the slot is empty. */
    ItemStack getItem(int slot);

    /** Null, AIR or an amount below 1 empties the slot. */
    void setItem(int slot, ItemStack item);

    ItemStack[] getContents();

    /** A shorter array clears the remaining slots. */
    void setContents(ItemStack[] items);

    void clear();

    InventoryHolder getHolder();

    /** Puts each item into the first empty slot; returns the items that did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    boolean isEmpty();
}
