/*
 * Stores each player's vaults in one YAML file per player under the plugin's vaults folder, keyed
 * as vaults.<number> with serialized inventory and icon strings. Every operation runs on
 * CompletableFuture's default async pool and re-reads the file from disk; writes save the whole
 * file back, so nothing is cached between calls. Loading builds fresh 54-slot inventories titled
 * from the configured Player-Vault GUI name, and missing entries fall back to empty inventories or
 * a chest icon.
 */
package site.lorrira.cocovaultslt.storage;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import site.lorrira.cocovaultslt.Main;
import site.lorrira.cocovaultslt.config.ConfigLoader;
import site.lorrira.cocovaultslt.util.InventorySerializer;

public class YAMLStorageManager implements StorageManager {

    private final Main main;
    private final ConfigLoader configLoader;

    public YAMLStorageManager(Main main, ConfigLoader configLoader) {
        this.main = main;
        this.configLoader = configLoader;
    }

    @Override
    public CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon) {
        // Each call reloads and rewrites the whole file, under this manager's lock so that two
        // concurrent saves for the same player do not overwrite each other's vault.
        return CompletableFuture.runAsync(() -> {
            synchronized (this) {
                File playerFile = new File(main.getDataFolder() + "/vaults", playerUUID + ".yml");
                FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);

                // An empty inventory removes the whole vaults.<number> section, icon included, so
                // a later icon load returns the chest default.
                boolean isEmpty = InventorySerializer.isInventoryEmpty(inventory);
                if (isEmpty) {
                    playerData.set("vaults." + vaultNumber, null);
                } else {
                    String serializedInventory = InventorySerializer.serializeInventory(inventory);
                    String serializedIcon = InventorySerializer.serializeItemStack(icon);

                    playerData.set("vaults." + vaultNumber + ".inventory", serializedInventory);
                    playerData.set("vaults." + vaultNumber + ".icon", serializedIcon);
                }

                // An IOException is only logged and the future still completes normally, so
                // callers cannot tell a failed save from a successful one.
                try {
                    playerData.save(playerFile);
                } catch (IOException e) {
                    main.getLogger().severe("Error saving data to YAML for player " + playerUUID + " vault number " + vaultNumber + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultQuantity) {
        return CompletableFuture.supplyAsync(() -> {
            File playerFile = new File(main.getDataFolder() + "/vaults", playerUUID + ".yml");
            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);
            Inventory[] vaults = new Inventory[vaultQuantity];

            // Stored keys are zero-based while titles are one-based: a vaultQuantity of 3 reads
            // vaults.0 to vaults.2 and titles them 1 to 3, so a save must pass the same zero-based
            // number to be found here.
            for (int i = 0; i < vaultQuantity; i++) {
                // Each slot starts as an empty 54-slot inventory and is replaced below only when
                // serialized contents exist.
                vaults[i] = Bukkit.createInventory(null, 54, configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1)));

                if (playerData.contains("vaults." + i + ".inventory"))
                    vaults[i] = InventorySerializer.deserializeInventory(
                            playerData.getString("vaults." + i + ".inventory"), configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1)));
            }
            return vaults;
        });
    }

    @Override
    public CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.supplyAsync(() -> {
            File playerFile = new File(main.getDataFolder() + "/vaults", playerUUID + ".yml");
            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);

            if (playerData.contains("vaults." + vaultNumber + ".icon"))
                return InventorySerializer.deserializeItemStack(playerData.getString("vaults." + vaultNumber + ".icon"));

            // Default for vaults never saved or saved empty; a new stack is built on each call.
            return new ItemStack(Material.CHEST);
        });
    }

    @Override
    public CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.runAsync(() -> {
            File playerFile = new File(main.getDataFolder() + "/vaults", playerUUID + ".yml");
            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);

            // Setting the section to null drops both inventory and icon; deleting a number that
            // was never saved still writes the file.
            playerData.set("vaults." + vaultNumber, null);

            try {
                playerData.save(playerFile);
            } catch (IOException e) {
                main.getLogger().severe("Error deleting data from YAML for player " + playerUUID + " vault number " + vaultNumber + ": " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

}
