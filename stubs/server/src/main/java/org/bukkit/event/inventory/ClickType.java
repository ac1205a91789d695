// Stand-in for the Bukkit API (not served by any registry): which click was made.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, NUMBER_KEY;

    public boolean isShiftClick() { return this == SHIFT_LEFT; }

    public boolean isLeftClick() { return this != NUMBER_KEY; }
}
