// Stand-in for the Bukkit API (not served by any registry): an item's name, lore and flags; see standin.StandInItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    /** The display name, or "" if none is set. */
    String getDisplayName();

    void setDisplayName(String name);

    boolean hasDisplayName();

    /** A copy of the lore, or null if none is set. */
    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasLore();

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    ItemMeta clone();
}
