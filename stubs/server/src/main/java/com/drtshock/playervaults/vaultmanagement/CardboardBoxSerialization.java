// Stand-in for PlayerVaultsX (not served by any registry): its vault reader, reached by reflection from the importer.
// Format (the stand-in's own): BukkitObjectOutputStream data, uncompressed: writeInt(n), then n writeObject(ItemStack or null).
package com.drtshock.playervaults.vaultmanagement;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

public class CardboardBoxSerialization {
    public static ItemStack[] readInventory(byte[] bytes) throws IOException, ClassNotFoundException {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) in.readObject();
            }
            return items;
        }
    }
}
