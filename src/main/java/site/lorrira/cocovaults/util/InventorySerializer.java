package site.lorrira.cocovaults.util;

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

import site.lorrira.cocovaultslite.internal.LogManager;

/**
 * Static utility; the constructor exists only to install the shared LogManager, which must happen
 * before any failing call or the error path itself throws.
 */
public class InventorySerializer {

    private static LogManager logManager;

    public InventorySerializer(LogManager logManager) {
        InventorySerializer.logManager = logManager;
    }

    /**
     * Serializes an inventory into a Base64-encoded string.
     *
     * @param inventory The inventory to serialize.
     * @throws IllegalStateException if the inventory cannot be saved.
     * @return The Base64-encoded string representation of the inventory.
     */
    public static String serializeInventory(Inventory inventory) {
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(gzipStream)) {

            // The slot count is written first so the reader can size the inventory; every slot,
            // including empty ones, follows as one object.
            dataOutput.writeInt(inventory.getSize());
            for (int i = 0; i < inventory.getSize(); i++) {
                dataOutput.writeObject(inventory.getItem(i));
            }
            dataOutput.flush();
            // finish() writes the GZIP trailer before the bytes are read; without it the stored
            // data would be truncated and fail to decompress.
            gzipStream.finish();
            return Base64.getEncoder().encodeToString(byteStream.toByteArray());

        } catch (IOException error) {
            logManager.logError("Serialization Error", "Inventory could not be saved: " + error.getMessage());
            throw new IllegalStateException("Inventory could not be saved", error);
        }
    }

    /**
     * Deserializes an inventory from a Base64-encoded string.
     *
     * @param data          The Base64-encoded string representation of the inventory.
     * @param inventoryName The name for the inventory.
     * @throws IllegalStateException if the inventory cannot be loaded.
     * @return The deserialized inventory.
     */
    public static Inventory deserializeInventory(String data, String inventoryName) {
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
             GZIPInputStream gzipStream = new GZIPInputStream(byteStream);
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(gzipStream)) {

            // Size comes from the stream, so the returned inventory matches what was saved, not a
            // fixed 54.
            Inventory inventory = Bukkit.createInventory(null, dataInput.readInt(), inventoryName);
            for (int i = 0; i < inventory.getSize(); i++) {
                inventory.setItem(i, (ItemStack) dataInput.readObject());
            }
            return inventory;

        } catch (IOException | ClassNotFoundException e) {
            // Fallback para dados antigos sem compressão GZIP
            try (ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
                 BukkitObjectInputStream dataInput = new BukkitObjectInputStream(byteStream)) {

                Inventory inventory = Bukkit.createInventory(null, dataInput.readInt(), inventoryName);
                for (int i = 0; i < inventory.getSize(); i++) {
                    inventory.setItem(i, (ItemStack) dataInput.readObject());
                }
                return inventory;

            } catch (IOException | ClassNotFoundException ex) {
                logManager.logError("Deserialization Error", "Could not load the inventory: " + ex.getMessage());
                // Only this second failure is logged and rethrown, so one bad entry raises a
                // single error rather than two.
                throw new IllegalStateException("Could not load the inventory.", ex);
            }
        }
    }

    /**
     * Serializes an ItemStack into a Base64-encoded string.
     *
     * @param item The ItemStack to serialize.
     * @throws IllegalStateException if the item cannot be saved.
     * @return The Base64-encoded string representation of the ItemStack.
     */
    public static String serializeItemStack(ItemStack item) {
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(gzipStream)) {

            // A null icon is written as a null object and read back as null.
            dataOutput.writeObject(item);
            dataOutput.flush();
            gzipStream.finish();
            return Base64.getEncoder().encodeToString(byteStream.toByteArray());

        } catch (IOException e) {
            logManager.logError("Serialization Error", "Could not save the item: " + e.getMessage());
            throw new IllegalStateException("Could not save the item.", e);
        }
    }

    /**
     * Deserializes an ItemStack from a Base64-encoded string.
     *
     * @param data The Base64-encoded string representation of the ItemStack.
     * @throws IllegalStateException if the item cannot be loaded.
     * @return The deserialized ItemStack.
     */
    public static ItemStack deserializeItemStack(String data) {
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
             GZIPInputStream gzipStream = new GZIPInputStream(byteStream);
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(gzipStream)) {

            return (ItemStack) dataInput.readObject();

        } catch (IOException | ClassNotFoundException e) {
            // Fallback para dados antigos sem compressão GZIP
            try (ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
                 BukkitObjectInputStream dataInput = new BukkitObjectInputStream(byteStream)) {

                return (ItemStack) dataInput.readObject();
            } catch (IOException | ClassNotFoundException ex) {
                logManager.logError("Deserialization Error", "Could not load the item: " + ex.getMessage());
                throw new IllegalStateException("Could not load the item.", ex);
            }
        }
    }

    /**
     * Checks if an inventory is empty (no non-air items).
     *
     * @param inventory The inventory to check.
     * @return true if the inventory has no non-air items, false otherwise.
     */
    public static boolean isInventoryEmpty(Inventory inventory) {
        for (ItemStack item : inventory.getContents()) {
            // A null slot or an air stack both count as empty, so an inventory of only air is
            // treated like an untouched one.
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        return true;
    }

}
