/*
 * Declares saving, loading and deleting of a player's vault inventories and vault icons, keyed by
 * player UUID and vault number, with each operation offered both as a future-returning call and as
 * a blocking call.
 */
package site.lorrira.cocovaults.storage;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public interface StorageManager {
    CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber, Inventory vaultInventory, ItemStack icon);
    /**
     * vaultAmount is a count of vaults to return, unlike the vaultNumber of the other calls, which
     * picks a single vault.
     */
    CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultAmount);
    CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber);
    CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber);
    
    // Synchronous versions
    void saveVaultDataSync(UUID playerUUID, int vaultNumber, Inventory vaultInventory, ItemStack icon);
    Inventory[] loadVaultDataSync(UUID playerUUID, int vaultAmount);
    ItemStack loadVaultIconSync(UUID playerUUID, int vaultNumber);
    void deleteVaultDataSync(UUID playerUUID, int vaultNumber);
}
