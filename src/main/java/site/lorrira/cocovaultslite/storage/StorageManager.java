/*
 * Declares vault storage in two forms: each async method returns a CompletableFuture, and each
 * Sync method does the same work on the calling thread.
 */
package site.lorrira.cocovaultslite.storage;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public interface StorageManager {

    CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon);

    CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultQuantity);

    CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber);

    CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber);


    /**
     * In JSONStorageManager these take no per-player lock; only the async forms hold one.
     */
    void saveVaultDataSync(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon);

    Inventory[] loadVaultDataSync(UUID playerUUID, int vaultQuantity);

    ItemStack loadVaultIconSync(UUID playerUUID, int vaultNumber);

    void deleteVaultDataSync(UUID playerUUID, int vaultNumber);
}
