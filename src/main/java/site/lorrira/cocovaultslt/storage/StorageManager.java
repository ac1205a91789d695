package site.lorrira.cocovaultslt.storage;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Contract for persisting player vaults. Every operation returns a future, so implementations may
 * run off the server thread; callers must not assume completion on return.
 */
public interface StorageManager {

    /**
     * Saves the vault data of a player.
     *
     * @param playerUUID  The UUID of the player
     * @param vaultNumber The vault number
     * @param inventory   The inventory of the vault
     * @param icon        The vault icon
     * @return A CompletableFuture to indicate when the operation is complete
     */
    CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon);

    /**
     * Loads the vault data of a player.
     *
     * @param playerUUID    The player's UUID
     * @param vaultQuantity The number of vaults to load
     * @return A CompletableFuture containing an array of inventories
     */
    CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultQuantity);

    /**
     * Loads the icon of a vault.
     *
     * @param playerUUID  The player's UUID
     * @param vaultNumber The vault number
     * @return A CompletableFuture containing the vault ItemStack
     */
    CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber);

    /**
     * Deletes the data of a vault.
     *
     * @param playerUUID  The player's UUID
     * @param vaultNumber The vault number
     * @return A CompletableFuture indicating when the operation is complete.
     */
    CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber);

}
