// Stand-in for NBT-API (not served by any registry): integer tags on a copy of an item, kept in ItemStack.getNbtTags().
package de.tr7zw.changeme.nbtapi;

import org.bukkit.inventory.ItemStack;

public class NBTItem {
    private final ItemStack item;

    /** Works on a clone; getItem() returns it with the tags. */
    public NBTItem(ItemStack item) {
        this.item = item.clone();
    }

    public void setInteger(String key, Integer value) {
        item.getNbtTags().put(key, value);
    }

    /** 0 if the tag is absent. */
    public Integer getInteger(String key) {
        return item.getNbtTags().getOrDefault(key, 0);
    }

    public boolean hasKey(String key) {
        return item.getNbtTags().containsKey(key);
    }

    public ItemStack getItem() {
        return item;
    }
}
