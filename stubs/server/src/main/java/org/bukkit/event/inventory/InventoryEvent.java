// Stand-in for the Bukkit API (not served by any registry): an event about an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView view;

    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() { return view; }

    /** The view's top inventory. */
    public Inventory getInventory() { return view.getTopInventory(); }
}
