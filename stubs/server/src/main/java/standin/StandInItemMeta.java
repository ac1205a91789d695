// Stand-in for the Bukkit API (not served by any registry): the ItemMeta kept by org.bukkit.inventory.ItemStack.
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Written by plain Java serialization; Bukkit's ItemMeta is not Serializable but
 * ConfigurationSerializable, which BukkitObjectOutputStream stores through its serialized map.
 */
public class StandInItemMeta implements ItemMeta, Serializable {
    private static final long serialVersionUID = 1L;

    private String displayName;
    private ArrayList<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    @Override
    public String getDisplayName() { return displayName == null ? "" : displayName; }

    @Override
    public void setDisplayName(String name) { displayName = name; }

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public boolean hasLore() { return lore != null; }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) { Collections.addAll(flags, itemFlags); }

    @Override
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInItemMeta other)) return false;
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && flags.equals(other.flags);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, flags); }
}
