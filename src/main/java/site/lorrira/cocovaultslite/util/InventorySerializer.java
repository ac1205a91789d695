package site.lorrira.cocovaultslite.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.internal.LogManager;

/**
 * <p>Utility class for serializing and deserializing inventories and ItemStacks.</p>
 *
 * <p>This class provides methods to serialize and deserialize inventories and ItemStacks
 * using Base64 encoding and GZIP compression.</p>
 */
public class InventorySerializer {

    /**
     * Static fields are set by the constructor, so an instance must be created before any static
     * method can log an error.
     */
    private static Main main;
    private static LogManager logManager;

    /**
     * Constructs an InventorySerializer with the specified dependencies.
     *
     * @param main The main plugin instance.
     * @param logManager The LogManager for handling logging operations.
     */
    public InventorySerializer(Main main, LogManager logManager) {
        InventorySerializer.main = main;
        InventorySerializer.logManager = logManager;
    }

    /**
     * Serializes an inventory to a Base64 string.
     *
     * @param inventory The inventory to serialize.
     * @return A Base64 encoded string representing the serialized inventory.
     */
    public static String serializeInventory(Inventory inventory) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(gzipOutputStream)) {

            // The format is the slot count followed by exactly that many ItemStacks, and
            // deserializeInventory reads it back in the same order.
            dataOutput.writeInt(inventory.getSize());
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = inventory.getItem(i);
                if (item != null && item.getType() != Material.AIR) {
                    dataOutput.writeObject(item);
                } else {
                    // Empty slots are written as AIR instead of null, so each slot position keeps
                    // its place in the stream.
                    dataOutput.writeObject(new ItemStack(Material.AIR));
                }
            }
            dataOutput.flush();
            // finish() writes the GZIP trailer before the bytes are read; without it the output
            // would be truncated and could not be decompressed.
            gzipOutputStream.finish();
            return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            logManager.logError("Serialization Error", "Inventory could not be saved: " + e.getMessage());
            throw new IllegalStateException("Inventory could not be saved", e);
        }
    }

    /**
     * Deserializes a Base64 string to an inventory.
     *
     * @param data The Base64 encoded string representing the serialized inventory.
     * @param inventoryName The name to be assigned to the resulting inventory.
     * @return The deserialized inventory.
     */
    public static Inventory deserializeInventory(String data, String inventoryName) {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
             GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(gzipInputStream)) {

            // The inventory size comes from the stored count, so the result has the same number of
            // slots that were written.
            Inventory inventory = Bukkit.createInventory(null, dataInput.readInt(), inventoryName);
            for (int i = 0; i < inventory.getSize(); i++) {
                inventory.setItem(i, (ItemStack) dataInput.readObject());
            }
            return inventory;
        } catch (IOException | ClassNotFoundException e) {
            // Fall back to uncompressed data
            try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
                 BukkitObjectInputStream dataInput = new BukkitObjectInputStream(byteArrayInputStream)) {

                Inventory inventory = Bukkit.createInventory(null, dataInput.readInt(), inventoryName);
                for (int i = 0; i < inventory.getSize(); i++) {
                    inventory.setItem(i, (ItemStack) dataInput.readObject());
                }
                return inventory;
            } catch (IOException | ClassNotFoundException ex) {
                logManager.logError("Deserialization Error", "Could not load the inventory: " + ex.getMessage());
                // Failure of both formats is logged and turned into an unchecked exception, which
                // callers are expected to catch.
                throw new IllegalStateException("Could not load the inventory.", ex);
            }
        }
    }

    /**
     * Serializes an ItemStack to a Base64 string.
     *
     * @param item The ItemStack to serialize.
     * @return A Base64 encoded string representing the serialized ItemStack.
     */
    public static String serializeItemStack(ItemStack item) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(gzipOutputStream)) {

            dataOutput.writeObject(item);
            dataOutput.flush();
            gzipOutputStream.finish();
            return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            logManager.logError("Serialization Error", "Could not save the item: " + e.getMessage());
            throw new IllegalStateException("Could not save the item.", e);
        }
    }

    /**
     * Deserializes a Base64 string to an ItemStack.
     *
     * @param data The Base64 encoded string representing the serialized ItemStack.
     * @return The deserialized ItemStack.
     */
    public static ItemStack deserializeItemStack(String data) {
        // The same GZIP-first, then uncompressed fallback as for inventories applies to single
        // items.
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
             GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(gzipInputStream)) {

            return (ItemStack) dataInput.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Fall back to uncompressed data
            try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
                 BukkitObjectInputStream dataInput = new BukkitObjectInputStream(byteArrayInputStream)) {

                return (ItemStack) dataInput.readObject();
            } catch (IOException | ClassNotFoundException ex) {
                logManager.logError("Deserialization Error", "Could not load the item: " + ex.getMessage());
                throw new IllegalStateException("Could not load the item.", ex);
            }
        }
    }

    /**
     * Checks if an inventory is empty.
     *
     * @param inventory The inventory to check.
     * @return True if the inventory is empty, false otherwise.
     */
    public static boolean isInventoryEmpty(Inventory inventory) {
        // Null and AIR slots both count as empty, matching how serializeInventory writes empty
        // slots.
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        return true;
    }
}
