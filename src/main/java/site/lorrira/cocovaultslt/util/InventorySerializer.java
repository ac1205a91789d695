package site.lorrira.cocovaultslt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns inventories and items into Base64 text of what BukkitObjectOutputStream writes, and back.
 */
public class InventorySerializer {

    /**
     * The slot count comes first, then one object per slot, empty slots included.
     *
     * @throws IllegalStateException if the inventory cannot be saved.
     */
    public static String serializeInventory(Inventory inventory) {
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(byteStream)) {
            dataOutput.writeInt(inventory.getSize());
            for (int i = 0; i < inventory.getSize(); i++) {
                dataOutput.writeObject(inventory.getItem(i));
            }
            dataOutput.flush();
            return Base64.getEncoder().encodeToString(byteStream.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Inventory could not be saved", e);
        }
    }

    /**
     * @throws IllegalStateException if the inventory cannot be loaded.
     */
    public static Inventory deserializeInventory(String data, String inventoryName) {
        try (BukkitObjectInputStream dataInput = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            Inventory inventory = Bukkit.createInventory(null, dataInput.readInt(), inventoryName);
            for (int i = 0; i < inventory.getSize(); i++) {
                inventory.setItem(i, (ItemStack) dataInput.readObject());
            }
            return inventory;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not load the inventory.", e);
        }
    }

    /**
     * A null item is written as a null object and read back as null.
     *
     * @throws IllegalStateException if the item cannot be saved.
     */
    public static String serializeItemStack(ItemStack item) {
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(byteStream)) {
            dataOutput.writeObject(item);
            dataOutput.flush();
            return Base64.getEncoder().encodeToString(byteStream.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Could not save the item.", e);
        }
    }

    /**
     * @throws IllegalStateException if the item cannot be loaded.
     */
    public static ItemStack deserializeItemStack(String data) {
        try (BukkitObjectInputStream dataInput = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return (ItemStack) dataInput.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not load the item.", e);
        }
    }

    /**
     * A null slot or an AIR stack both count as empty.
     */
    public static boolean isInventoryEmpty(Inventory inventory) {
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        return true;
    }

}
