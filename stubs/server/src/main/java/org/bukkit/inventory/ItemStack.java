// Stand-in for the Bukkit API (not served by any registry): a stack of items, java-serializable for BukkitObject streams.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

public class ItemStack implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private Material type;
    private int amount;
    private ItemMeta meta; // null when the item has no meta
    private HashMap<String, Integer> nbtTags = new HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = Objects.requireNonNull(type, "type"); }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta (an empty one if none is set); null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    /** Stores a copy; null or an empty meta removes it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || itemMeta.equals(new StandInItemMeta()) ? null : itemMeta.clone();
        return true;
    }

    public boolean hasItemMeta() { return meta != null; }

    /** Stand-in only (not Bukkit): the integer NBT tags of de.tr7zw.changeme.nbtapi.NBTItem. Mutable. */
    public Map<String, Integer> getNbtTags() { return nbtTags; }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            copy.nbtTags = new HashMap<>(nbtTags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemStack other)) return false;
        return type == other.type && amount == other.amount && Objects.equals(meta, other.meta)
                && nbtTags.equals(other.nbtTags);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta, nbtTags); }
}
