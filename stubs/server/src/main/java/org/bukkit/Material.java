// Stand-in for the Bukkit API (not served by any registry): the item types the plug-ins and XSeries' XMaterial use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, 64), CHEST(true, 64), ARROW(false, 64), GLASS_PANE(true, 64), BLACK_STAINED_GLASS_PANE(true, 64),
    GRAY_STAINED_GLASS_PANE(true, 64), DIAMOND(false, 64), DIAMOND_SWORD(false, 1), DIAMOND_BLOCK(true, 64),
    EMERALD(false, 64), GOLD_INGOT(false, 64), IRON_INGOT(false, 64), STONE(true, 64), DIRT(true, 64),
    COBBLESTONE(true, 64), BEDROCK(true, 64), TNT(true, 64), ENDER_CHEST(true, 64), BARRIER(true, 64),
    PAPER(false, 64), BOOK(false, 64), APPLE(false, 64), OAK_LOG(true, 64), NETHERITE_INGOT(false, 64);

    private final boolean block;
    private final int maxStackSize;

    Material(boolean block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
    }

    /** Case-insensitive; accepts a "minecraft:" prefix and spaces or dashes for underscores. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        return getMaterial(key.replace(' ', '_').replace('-', '_'));
    }

    /** Exact constant name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) return material;
        }
        return null;
    }

    public boolean isItem() { return this != AIR; }

    public boolean isAir() { return this == AIR; }

    public boolean isBlock() { return block; }

    public int getMaxStackSize() { return maxStackSize; }
}
