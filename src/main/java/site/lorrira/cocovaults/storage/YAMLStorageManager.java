/*
 * Keeps each player's vaults in one YAML file in the plugin data folder's vaults directory,
 * storing an encoded inventory string and an icon string per vault under vaults.<n>.inventory and
 * vaults.<n>.icon. Every operation reloads the whole file, edits its keys and writes it back. The
 * asynchronous methods run the matching synchronous method on CompletableFuture's default async
 * executor while holding a per-player lock, so async calls for one player run one at a time.
 * Failures are logged and turned into defaults rather than thrown. The undecodedVaults set links
 * loads to saves, so that a vault whose stored data failed to decode is not wiped by an empty
 * save.
 */
package site.lorrira.cocovaults.storage;

import java.io.File;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import site.lorrira.cocovaults.Main;
import site.lorrira.cocovaults.config.ConfigLoader;
import site.lorrira.cocovaultslite.internal.LogManager;
import site.lorrira.cocovaults.util.InventorySerializer;

public class YAMLStorageManager implements StorageManager {

    private final Main main;
    private final ConfigLoader configLoader;
    private final LogManager logManager;
    /**
     * One lock object per player, created on first use. Only the async wrappers synchronize on it,
     * not the synchronous methods. It matters because each save or delete rewrites the player's
     * entire file, and two overlapping rewrites could drop one another's edits.
     */
    private final ConcurrentHashMap<UUID, Object> fileLocks = new ConcurrentHashMap<>();
    /**
     * Vaults ("uuid.vault") whose stored inventory failed to load. While such a vault is empty,
     * saves leave its stored inventory in place.
     */
    private final Set<String> undecodedVaults = ConcurrentHashMap.newKeySet();

    public YAMLStorageManager(Main main, ConfigLoader configLoader) {
        this.main = main;
        this.configLoader = configLoader;
        this.logManager = new LogManager(main);
    }

    @Override
    public CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber, Inventory vaultInventory, ItemStack icon) {
        // The returned future completes normally even when the save fails, because errors are only
        // logged.
        return CompletableFuture.runAsync(() -> {
            Object lock = fileLocks.computeIfAbsent(playerUUID, k -> new Object());
            synchronized (lock) {
                try {
                    saveVaultDataSync(playerUUID, vaultNumber, vaultInventory, icon);
                } catch (Exception e) {
                    logManager.logError("YAML Save Error", "Error saving YAML data for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void saveVaultDataSync(UUID playerUUID, int vaultNumber, Inventory vaultInventory, ItemStack icon) {
        try {
            // Everything is serialized before the folder or file is touched, so an encoding
            // failure jumps to the outer catch and leaves the stored file unchanged.
            String serializedInventory = InventorySerializer.serializeInventory(vaultInventory);
            String serializedIcon = InventorySerializer.serializeItemStack(icon);
            boolean isEmpty = InventorySerializer.isInventoryEmpty(vaultInventory);
            
            File folder = new File(main.getDataFolder(), "vaults");
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    logManager.logError("Folder Creation Error", "Could not create directory for YAML data storage.");
                    return;
                }
            }
            
            // The file is loaded fresh each time so that other vaults' keys already on disk
            // survive when it is written back.
            File playerFile = new File(folder, playerUUID + ".yml");
            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);
            
            // An empty vault removes only the inventory entry; the icon is written either way, so
            // loadVaultIcon returns it for an empty vault too.
            if (isEmpty) {
                // Example: if vault 2 failed to decode on load, the player sees it empty. Closing
                // it empty must not erase the stored data, and the mark "uuid.2" suppresses that
                // removal.
                if (!undecodedVaults.contains(playerUUID + "." + vaultNumber)) {
                    playerData.set("vaults." + vaultNumber + ".inventory", null);
                }
            } else {
                playerData.set("vaults." + vaultNumber + ".inventory", serializedInventory);
                // Once real items are written, the undecodable data is overwritten, so the vault
                // no longer needs the mark.
                undecodedVaults.remove(playerUUID + "." + vaultNumber);
            }
            playerData.set("vaults." + vaultNumber + ".icon", serializedIcon);
            
            playerData.save(playerFile);
        } catch (Exception e) {
            logManager.logError("YAML Save Error", "Error saving YAML data for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
        }
    }

    @Override
    public CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultQuantity) {
        return CompletableFuture.supplyAsync(() -> {
            Object lock = fileLocks.computeIfAbsent(playerUUID, k -> new Object());
            synchronized (lock) {
                try {
                    return loadVaultDataSync(playerUUID, vaultQuantity);
                } catch (Exception e) {
                    logManager.logError("YAML Load Error", "Error loading vaults for player " + playerUUID + ": " + e.getMessage());
                    // This is reached only when loadVaultDataSync throws outside its own try, for
                    // example on a negative vaultQuantity or a failing GUI name lookup while the
                    // empty inventories are pre-built. The future then yields null instead of an
                    // array.
                    return null;
                }
            }
        });
    }

    @Override
    public Inventory[] loadVaultDataSync(UUID playerUUID, int vaultQuantity) {
        // Every slot gets a fresh 54-slot inventory first, so a missing file, missing key or
        // failed decode still yields a usable empty vault rather than null. A failed decode's
        // stored inventory is kept by saves until the vault holds items.
        Inventory[] vaults = new Inventory[vaultQuantity];
        for (int i = 0; i < vaultQuantity; i++) {
            // Titles are one-based, so index 0 gets the GUI name with %vault% replaced by 1.
            String inventoryName = configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1));
            vaults[i] = Bukkit.createInventory(null, 54, inventoryName);
        }
        
        try {
            File playerFile = new File(main.getDataFolder(), "vaults" + File.separator + playerUUID + ".yml");
            FileConfiguration playerData;
            // A missing file becomes an empty configuration, so every vault stays empty and none
            // is marked undecoded.
            if (!playerFile.exists()) {
                playerData = new YamlConfiguration();
            } else {
                playerData = YamlConfiguration.loadConfiguration(playerFile);
            }
            
            for (int i = 0; i < vaultQuantity; i++) {
                // Keys are zero-based, so a save with vaultNumber k is read back into vaults[k].
                // With vaultQuantity 3 this reads vaults.0 to vaults.2, and higher stored vaults
                // are ignored.
                if (playerData.contains("vaults." + i + ".inventory")) {
                    String serializedInventory = playerData.getString("vaults." + i + ".inventory");
                    try {
                        Inventory deserializedInventory = InventorySerializer.deserializeInventory(
                                serializedInventory, 
                                configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1))
                        );
                        // Contents are copied into the pre-built 54-slot inventory. A stored
                        // inventory larger than that does not fit and counts as a failed decode.
                        vaults[i].setContents(deserializedInventory.getContents());
                        // A successful decode clears an earlier failure mark, so a later empty
                        // save may again remove the inventory key.
                        undecodedVaults.remove(playerUUID + "." + i);
                    } catch (Exception e) {
                        // The mark stops saveVaultDataSync from deleting this stored string while
                        // the player sees the vault empty. The slot keeps its empty pre-built
                        // inventory.
                        undecodedVaults.add(playerUUID + "." + i);
                        logManager.logError("Deserialization Error", "Error deserializing inventory for player " + playerUUID + " vault " + i + ": " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logManager.logError("YAML Load Error", "Error loading YAML data for player " + playerUUID + ": " + e.getMessage());
        }
        
        return vaults;
    }

    @Override
    public CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.supplyAsync(() -> {
            Object lock = fileLocks.computeIfAbsent(playerUUID, k -> new Object());
            synchronized (lock) {
                try {
                    return loadVaultIconSync(playerUUID, vaultNumber);
                } catch (Exception e) {
                    logManager.logError("YAML Icon Load Error", "Error loading icon for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
                    // Reached only if loadVaultIconSync throws despite its own catches. The chest
                    // keeps the result non-null.
                    return new ItemStack(Material.CHEST);
                }
            }
        });
    }

    @Override
    public ItemStack loadVaultIconSync(UUID playerUUID, int vaultNumber) {
        try {
            File playerFile = new File(main.getDataFolder(), "vaults" + File.separator + playerUUID + ".yml");
            FileConfiguration playerData;
            if (!playerFile.exists()) {
                playerData = new YamlConfiguration();
            } else {
                playerData = YamlConfiguration.loadConfiguration(playerFile);
            }
            
            // A missing file or a vault never saved has no icon, and a chest is shown.
            if (!playerData.contains("vaults." + vaultNumber + ".icon")) {
                return new ItemStack(Material.CHEST);
            }
            
            String serializedIcon = playerData.getString("vaults." + vaultNumber + ".icon");
            try {
                // An icon that fails to decode also falls back to a chest, so failures show up
                // only in the log and the default item.
                return InventorySerializer.deserializeItemStack(serializedIcon);
            } catch (Exception e) {
                logManager.logError("Icon Deserialization Error", "Error deserializing icon for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
                return new ItemStack(Material.CHEST);
            }
        } catch (Exception e) {
            logManager.logError("YAML Icon Load Error", "Error loading icon for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
            return new ItemStack(Material.CHEST);
        }
    }

    @Override
    public CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.runAsync(() -> {
            // The delete takes the same lock because it rewrites the file just as a save does.
            Object lock = fileLocks.computeIfAbsent(playerUUID, k -> new Object());
            synchronized (lock) {
                try {
                    deleteVaultDataSync(playerUUID, vaultNumber);
                } catch (Exception e) {
                    logManager.logError("YAML Deletion Error", "Error deleting YAML data for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void deleteVaultDataSync(UUID playerUUID, int vaultNumber) {
        try {
            File playerFile = new File(main.getDataFolder(), "vaults" + File.separator + playerUUID + ".yml");
            // With no file there is nothing to delete, and none is created.
            if (!playerFile.exists()) {
                return;
            }
            
            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);
            // Nulling the vault's whole section removes both inventory and icon. Afterwards
            // loadVaultIconSync returns a chest and loadVaultDataSync an empty inventory for this
            // vault.
            playerData.set("vaults." + vaultNumber, null);
            playerData.save(playerFile);
        } catch (Exception e) {
            logManager.logError("YAML Deletion Error", "Error deleting YAML data for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
        }
    }
}
