// Stand-in for the Bukkit API (not served by any registry): items dragged across slots of an open view.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final ItemStack newCursor;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    /** newItems maps raw slots (top inventory first) to the items they will hold. */
    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.newItems = Collections.unmodifiableMap(new LinkedHashMap<>(newItems));
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public Map<Integer, ItemStack> getNewItems() { return newItems; }

    public Set<Integer> getRawSlots() { return newItems.keySet(); }

    /** Slot numbers within their own inventories. */
    public Set<Integer> getInventorySlots() {
        int topSize = view.getTopInventory().getSize();
        Set<Integer> slots = new LinkedHashSet<>();
        for (int raw : newItems.keySet()) {
            slots.add(raw < topSize ? raw : raw - topSize);
        }
        return slots;
    }

    /** The cursor after the drag. */
    public ItemStack getCursor() { return newCursor; }

    public ItemStack getOldCursor() { return oldCursor; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
