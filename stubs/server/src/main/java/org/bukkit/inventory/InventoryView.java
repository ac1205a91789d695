// Stand-in for the Bukkit API (not served by any registry): what a player has open (top + own inventory).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final String title;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public HumanEntity getPlayer() { return player; }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }

    public String getTitle() { return title; }
}
