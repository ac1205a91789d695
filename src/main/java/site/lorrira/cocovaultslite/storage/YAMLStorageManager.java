/*
 * Stores each player's vaults in one YAML file, vaults/<uuid>.yml under the plugin data folder,
 * with each vault under the key vaults.<number> holding a Base64 inventory string and an optional
 * icon string. Every read and write of a player's file in this class runs under that player's
 * read-write lock, so saves and deletes exclude each other and any load, while loads may overlap.
 * Each async method takes the lock and then calls its sync counterpart, which takes the same lock
 * again; this works because the lock is reentrant for the thread that holds it. Writes load the
 * whole file, change one vault section and replace the file through a temp file, and errors inside
 * the locked sections are logged rather than thrown to callers.
 */
package site.lorrira.cocovaultslite.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.config.ConfigLoader;
import site.lorrira.cocovaultslite.internal.LogManager;
import site.lorrira.cocovaultslite.util.InventorySerializer;

/**
 * @implNote NOT RECOMMENDED FOR MULTI-SERVER ENVIRONMENTS
 * <p>Manages the storage of player data in YAML format.</p>
 *
 * <p>
 * This class implements the {@link StorageManager} interface and provides methods for saving,
 * loading, and deleting vault data for players using YAML files.
 * </p>
 *
 */
public class YAMLStorageManager implements StorageManager {
    private final Main main;
    private final ConfigLoader configLoader;
    private final LogManager logManager;

    /**
     * One lock per player UUID, created on first use by getLock, so different players' files can
     * be read and written in parallel while one player's file is guarded.
     */
    private final ConcurrentHashMap<UUID, ReentrantReadWriteLock> fileLocks = new ConcurrentHashMap<>();

    /**
     * Constructs a new YAMLStorageManager instance.
     *
     * @param main         The main plugin instance.
     * @param configLoader The configuration loader for accessing plugin configuration.
     */
    public YAMLStorageManager(Main main, ConfigLoader configLoader) {
        this.main = main;
        this.configLoader = configLoader;
        this.logManager = new LogManager(main);
    }

    private ReentrantReadWriteLock getLock(UUID playerUUID) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two threads asking for the same new
        // UUID still share one lock object, where a separate get and put could hand them two
        // different locks.
        return fileLocks.computeIfAbsent(playerUUID, k -> new ReentrantReadWriteLock());
    }

    @Override
    public CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon) {
        return CompletableFuture.runAsync(() -> {
            ReentrantReadWriteLock lock = getLock(playerUUID);
            // Taking the write lock here and again inside saveVaultDataSync works because the same
            // thread re-enters it; the hold count goes to two and both unlocks are needed before
            // others can proceed.
            lock.writeLock().lock();
            try {
                saveVaultDataSync(playerUUID, vaultNumber, inventory, icon);
            } catch (Exception e) {
                logManager.logError("YAML Save Error", "Error saving YAML data for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
            } finally {
                lock.writeLock().unlock();
            }
        });
    }

    @Override
    public void saveVaultDataSync(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon) {
        ReentrantReadWriteLock lock = getLock(playerUUID);
        lock.writeLock().lock();
        try {
            // An inventory counts as empty when every slot is null or air, and an icon counts as
            // default when it is absent or a plain chest, which is also what loading returns for a
            // missing icon.
            boolean isEmpty = InventorySerializer.isInventoryEmpty(inventory);
            boolean isDefaultIcon = icon == null || icon.getType() == Material.CHEST;

            File playerFile = new File(main.getDataFolder(), "vaults" + File.separator + playerUUID + ".yml");
            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);
            if (isEmpty) {
                // For an empty inventory the stored one is decoded first; if that throws, the
                // catch below logs it and the file is not written, so stored items this server
                // cannot read are not replaced by an empty vault.
                checkStoredVault(playerData, vaultNumber);
            }

            // Example: an empty vault with a chest icon has its whole vaults.N section removed,
            // while an empty vault with a diamond icon keeps a section holding the serialized
            // empty inventory and the diamond.
            if (isEmpty && isDefaultIcon) {
                playerData.set("vaults." + vaultNumber, null);
            } else {
                String serializedInventory = InventorySerializer.serializeInventory(inventory);
                // A null icon is left out, so loading it gives the default chest.
                String serializedIcon = icon == null ? null : InventorySerializer.serializeItemStack(icon);
                playerData.set("vaults." + vaultNumber + ".inventory", serializedInventory);
                // Setting a key to null removes it in a Bukkit configuration, so a null icon also
                // drops any icon stored earlier.
                playerData.set("vaults." + vaultNumber + ".icon", serializedIcon);
            }

            // The file is written even when nothing changed, such as when removing a section that
            // was never stored.
            atomicSave(playerFile, playerData);
        } catch (Exception e) {
            logManager.logError("YAML Save Error", "Error saving YAML data for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultQuantity) {
        return CompletableFuture.supplyAsync(() -> {
            ReentrantReadWriteLock lock = getLock(playerUUID);
            lock.readLock().lock();
            try {
                return loadVaultDataSync(playerUUID, vaultQuantity);
            } catch (Exception e) {
                logManager.logError("YAML Load Error", "Error loading vaults for player " + playerUUID + ": " + e.getMessage());
                // Null comes back only if the sync load throws outside its own handlers, so
                // callers get either the full array or null.
                return null;
            } finally {
                lock.readLock().unlock();
            }
        });
    }

    @Override
    public Inventory[] loadVaultDataSync(UUID playerUUID, int vaultQuantity) {
        // All vaults start as empty 54-slot inventories titled from the Player-Vault GUI name with
        // %vault% replaced by the one-based number, so a vault with no stored data, or one that
        // fails to load, stays empty in the result.
        Inventory[] vaults = new Inventory[vaultQuantity];
        for (int i = 0; i < vaultQuantity; i++) {
            String inventoryName = configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1));
            vaults[i] = Bukkit.createInventory(null, 54, inventoryName);
        }

        ReentrantReadWriteLock lock = getLock(playerUUID);
        lock.readLock().lock();

        try {
            File playerFile = new File(main.getDataFolder(), "vaults" + File.separator + playerUUID + ".yml");
            FileConfiguration playerData;

            if (!playerFile.exists()) {
                playerData = new YamlConfiguration();
            } else {
                playerData = YamlConfiguration.loadConfiguration(playerFile);
            }

            for (int i = 0; i < vaultQuantity; i++) {
                // Keys are read with the zero-based index i while titles use i + 1; for
                // vaultQuantity 3 the keys vaults.0, vaults.1 and vaults.2 fill inventories titled
                // 1, 2 and 3.
                if (playerData.contains("vaults." + i + ".inventory")) {
                    String serializedInventory = playerData.getString("vaults." + i + ".inventory");
                    try {
                        Inventory deserializedInventory = InventorySerializer.deserializeInventory(serializedInventory, configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(i + 1)));
                        // Only the contents are copied, so each result keeps the 54-slot inventory
                        // made above rather than the size read from the stored data; a failure
                        // here is caught per vault, so the other vaults still load.
                        vaults[i].setContents(deserializedInventory.getContents());
                    } catch (Exception e) {
                        logManager.logError("Deserialization Error", "Error deserializing inventory for player " + playerUUID + " vault " + i + ": " + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            logManager.logError("YAML Load Error", "Error loading YAML data for player " + playerUUID + ": " + e.getMessage());
        } finally {
            lock.readLock().unlock();
        }

        return vaults;
    }

    @Override
    public CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.supplyAsync(() -> {
            ReentrantReadWriteLock lock = getLock(playerUUID);
            lock.readLock().lock();
            try {
                return loadVaultIconSync(playerUUID, vaultNumber);
            } catch (Exception e) {
                logManager.logError("YAML Icon Load Error", "Error loading icon for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
                // Errors give a usable chest instead of null, the same fallback the sync method
                // uses.
                return new ItemStack(Material.CHEST);
            } finally {
                lock.readLock().unlock();
            }
        });
    }

    @Override
    public ItemStack loadVaultIconSync(UUID playerUUID, int vaultNumber) {
        ReentrantReadWriteLock lock = getLock(playerUUID);
        lock.readLock().lock();
        try {
            File playerFile = new File(main.getDataFolder(), "vaults" + File.separator + playerUUID + ".yml");
            FileConfiguration playerData;

            if (!playerFile.exists()) {
                playerData = new YamlConfiguration();
            } else {
                playerData = YamlConfiguration.loadConfiguration(playerFile);
            }

            // A missing file, a missing vault or a vault saved without an icon all give a new
            // chest, matching what saveVaultDataSync treats as the default icon.
            if (!playerData.contains("vaults." + vaultNumber + ".icon")) {
                return new ItemStack(Material.CHEST);
            }

            String serializedIcon = playerData.getString("vaults." + vaultNumber + ".icon");
            try {
                return InventorySerializer.deserializeItemStack(serializedIcon);
            } catch (Exception e) {
                logManager.logError("Icon Deserialization Error", "Error deserializing icon for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
                return new ItemStack(Material.CHEST);
            }

        } catch (Exception e) {
            logManager.logError("YAML Icon Load Error", "Error loading icon for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
            return new ItemStack(Material.CHEST);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.runAsync(() -> {
            ReentrantReadWriteLock lock = getLock(playerUUID);

            lock.writeLock().lock();
            try {
                deleteVaultDataSync(playerUUID, vaultNumber);
            } catch (Exception e) {
                logManager.logError("YAML Deletion Error", "Error deleting YAML data for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
            } finally {
                lock.writeLock().unlock();
            }
        });
    }

    @Override
    public void deleteVaultDataSync(UUID playerUUID, int vaultNumber) {
        ReentrantReadWriteLock lock = getLock(playerUUID);

        lock.writeLock().lock();
        try {
            File playerFile = new File(main.getDataFolder(), "vaults" + File.separator + playerUUID + ".yml");

            // With no file there is nothing to delete, and no empty file is created.
            if (!playerFile.exists()) {
                return;
            }

            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);
            // Nothing is written when nothing is stored for the vault, as for each empty vault on quit.
            if (!playerData.contains("vaults." + vaultNumber)) {
                return;
            }
            // If the stored inventory cannot be decoded this throws, the catch below logs it and
            // the section is kept on disk.
            checkStoredVault(playerData, vaultNumber);

            playerData.set("vaults." + vaultNumber, null);

            atomicSave(playerFile, playerData);
        } catch (Exception e) {
            logManager.logError("YAML Deletion Error", "Error deleting YAML data for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Throws when the vault's stored inventory cannot be read back, so saving the vault empty or
     * deleting it does not write over items that this server cannot load.
     */
    private void checkStoredVault(FileConfiguration playerData, int vaultNumber) {
        String storedInventory = playerData.getString("vaults." + vaultNumber + ".inventory");
        if (storedInventory != null) {
            InventorySerializer.deserializeInventory(storedInventory, "");
        }
    }

    private void atomicSave(File playerFile, FileConfiguration playerData) throws IOException {
        // The temp file sits in the same folder as the target, keeping the rename within one file
        // system, where an atomic move is possible.
        File tempFile = new File(playerFile.getParent(), playerFile.getName() + ".tmp");
        // Parent folders are created here so the first save of a new player file has a place to
        // go.
        playerFile.getParentFile().mkdirs();

        playerData.save(tempFile);

        try (FileOutputStream fos = new FileOutputStream(tempFile, true)) {
            try (FileChannel channel = fos.getChannel()) {
                // The temp file, opened in append mode, is locked and released, and closing the
                // channel closes the stream before the rename, since a file system may refuse to
                // rename a file held open and locked.
                try (FileLock fileLock = channel.lock()) {
                }
            }
            // ATOMIC_MOVE throws if the file system cannot rename atomically, and that case is
            // handled below.
            Files.move(tempFile.toPath(), playerFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // On a failed lock or move the temp file is removed and the error goes on to the
            // caller's handler, which logs it; the player file keeps its last saved contents.
            tempFile.delete();
            throw e;
        }
    }
}
