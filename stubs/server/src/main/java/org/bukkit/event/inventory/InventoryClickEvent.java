// Stand-in for the Bukkit API (not served by any registry): a click on a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final Inventory clickedInventory;
    private final int slot;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;
    private boolean cancelled;

    /** rawSlot counts the top inventory first, then the bottom one. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this(view, rawSlot, click, action, -1);
    }

    /** For a NUMBER_KEY click, hotbarKey is the key pressed (0 to 8). */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int hotbarKey) {
        super(view);
        this.hotbarKey = hotbarKey;
        int topSize = view.getTopInventory().getSize();
        this.rawSlot = rawSlot;
        this.clickedInventory = rawSlot < 0 ? null : rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
        this.slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
        this.click = click;
        this.action = action;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    /** Null for a click outside any inventory. */
    public Inventory getClickedInventory() { return clickedInventory; }

    public int getSlot() { return slot; }

    public int getRawSlot() { return rawSlot; }

    /** The item in the clicked slot (null when empty). */
    public ItemStack getCurrentItem() { return clickedInventory == null ? null : clickedInventory.getItem(slot); }

    public void setCurrentItem(ItemStack item) {
        if (clickedInventory != null) {
            clickedInventory.setItem(slot, item);
        }
    }

    /** The item on the player's cursor (null when empty). */
    public ItemStack getCursor() { return view.getPlayer().getItemOnCursor(); }

    public ClickType getClick() { return click; }

    public InventoryAction getAction() { return action; }

    /** The number key pressed (0 to 8), or -1 for any other click. */
    public int getHotbarButton() { return hotbarKey; }

    public boolean isShiftClick() { return click.isShiftClick(); }

    public boolean isLeftClick() { return click.isLeftClick(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
