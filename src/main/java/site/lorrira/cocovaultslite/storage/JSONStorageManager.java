/*
 * Stores each player's vaults in one pretty-printed JSON file named after the player's UUID,
 * inside a "vaults" folder under the plugin's data folder; the file holds a "vaults" object whose
 * keys are vault numbers and whose entries carry a serialized inventory and an optional serialized
 * icon. Saves and deletes read the whole file, change one entry and write the whole file back, so
 * the other vaults are kept. Each async method runs its Sync counterpart on the common fork-join
 * pool while holding that player's lock, and the Sync methods take no lock themselves. Read and
 * write failures are logged rather than thrown.
 */
package site.lorrira.cocovaultslite.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.config.ConfigLoader;
import site.lorrira.cocovaultslite.internal.LogManager;
import site.lorrira.cocovaultslite.util.InventorySerializer;

public class JSONStorageManager implements StorageManager {
    private final Main main;
    private final ConfigLoader configLoader;
    private final LogManager logManager;
    // One lock per player so async reads and writes of the same file don't overlap
    private final ConcurrentHashMap<UUID, Object> fileLocks;
    private final Gson gson;
    /**
     * Every method checks this folder again and recreates it if needed, so it may disappear after
     * construction.
     */
    private final File vaultsDirectory;

    public JSONStorageManager(Main main, ConfigLoader configLoader) {
        this.fileLocks = new ConcurrentHashMap<>();
        // Only writing uses this Gson; reads go through JsonParser, so indentation in the file
        // does not matter.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.main = main;
        this.configLoader = configLoader;
        this.logManager = new LogManager(main);
        this.vaultsDirectory = new File(main.getDataFolder(), "vaults");

        // A failure here is only logged; each later call tries to create the folder again.
        if (!vaultsDirectory.exists()) {
            if (!vaultsDirectory.mkdirs()) {
                logManager.logError("Initialization Error", "Failed to create vaults directory: " + vaultsDirectory.getAbsolutePath());
            }
        }
    }

    @Override
    public CompletableFuture<Void> saveVaultData(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon) {
        return CompletableFuture.runAsync(() -> {
            // computeIfAbsent is atomic, so two tasks for the same UUID always get the same lock
            // object; the shown code never removes entries from the map.
            Object lock = fileLocks.computeIfAbsent(playerUUID, k -> new Object());

            synchronized (lock) {
                // saveVaultDataSync catches its own exceptions, so this future completes normally
                // even when the save fails.
                saveVaultDataSync(playerUUID, vaultNumber, inventory, icon);
            }
        });
    }

    @Override
    public void saveVaultDataSync(UUID playerUUID, int vaultNumber, Inventory inventory, ItemStack icon) {
        try {
            boolean isEmpty = InventorySerializer.isInventoryEmpty(inventory);
            // Any chest counts as the default, whatever its name or meta, so an empty vault with a
            // renamed chest icon is still removed below.
            boolean isDefaultIcon = (icon == null) || (icon.getType() == Material.CHEST);

            if (!vaultsDirectory.exists()) {
                if (!vaultsDirectory.mkdirs()) {
                    logManager.logError("JSON Save Error", "Failed to create directory: " + vaultsDirectory.getAbsolutePath());
                    return;
                }
            }

            File playerFile = new File(vaultsDirectory, playerUUID.toString() + ".json");
            JsonObject playerData;

            // A file that does not parse as a JSON object throws here, and the catch below then
            // skips the write, leaving the file as it was.
            if (playerFile.exists()) {
                try (FileReader reader = new FileReader(playerFile)) {
                    playerData = new JsonParser().parse(reader).getAsJsonObject();
                }
            } else {
                playerData = new JsonObject();
            }

            JsonObject vaultsObject;
            if (playerData.has("vaults")) {
                vaultsObject = playerData.getAsJsonObject("vaults");
            } else {
                vaultsObject = new JsonObject();
                playerData.add("vaults", vaultsObject);
            }
            if (isEmpty) {
                // If the old entry cannot be read back, this throws before anything is written.
                checkStoredVault(vaultsObject, vaultNumber);
            }

            // An empty vault with the default icon is not stored at all
            if (isEmpty && isDefaultIcon) {
                // Removing a key that is absent changes nothing, but the file is still rewritten
                // below.
                vaultsObject.remove(String.valueOf(vaultNumber));
            } else {
                // The new object replaces the whole old entry, so a stored icon is dropped when
                // the new icon is null.
                JsonObject vaultObject = new JsonObject();
                String serializedInventory = InventorySerializer.serializeInventory(inventory);
                // A null icon is left out, so loading it gives the default chest.
                String serializedIcon = icon == null ? null : InventorySerializer.serializeItemStack(icon);

                vaultObject.addProperty("inventory", serializedInventory);
                if (serializedIcon != null) {
                    vaultObject.addProperty("icon", serializedIcon);
                }

                // The key is the number as decimal text; vault 0 is stored under "0" and shown as
                // vault 1 when loaded.
                vaultsObject.add(String.valueOf(vaultNumber), vaultObject);
            }

            // FileWriter truncates the file first, so the whole document is written again.
            try (FileWriter writer = new FileWriter(playerFile)) {
                gson.toJson(playerData, writer);
            }

        } catch (Exception e) {
            logManager.logError("JSON Save Error", "Error saving JSON data for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
        }
    }

    @Override
    public CompletableFuture<Inventory[]> loadVaultData(UUID playerUUID, int vaultQuantity) {
        return CompletableFuture.supplyAsync(() -> {
            Object lock = fileLocks.computeIfAbsent(playerUUID, k -> new Object());

            synchronized (lock) {
                return loadVaultDataSync(playerUUID, vaultQuantity);
            }
        });
    }

    @Override
    public Inventory[] loadVaultDataSync(UUID playerUUID, int vaultQuantity) {
        // Each slot first gets an empty 54-slot inventory titled from the "Player-Vault" GUI name
        // with %vault% set to the 1-based number; these are returned as they are when no file
        // exists or it cannot be read.
        Inventory[] vaults = new Inventory[vaultQuantity];

        for (int i = 0; i < vaultQuantity; i++) {
            String inventoryName = configLoader.getGuiName("Player-Vault")
                    .replace("%vault%", String.valueOf(i + 1));
            vaults[i] = Bukkit.createInventory(null, 54, inventoryName);
        }

        if (!vaultsDirectory.exists()) {
            if (!vaultsDirectory.mkdirs()) {
                logManager.logError("JSON Load Error", "Failed to create directory: " + vaultsDirectory.getAbsolutePath());
                return vaults;
            }
        }

        File playerFile = new File(vaultsDirectory, playerUUID.toString() + ".json");

        if (playerFile.exists()) {
            try (FileReader reader = new FileReader(playerFile)) {
                JsonObject playerData = new JsonParser().parse(reader).getAsJsonObject();

                if (playerData.has("vaults")) {
                    JsonObject vaultsObject = playerData.getAsJsonObject("vaults");

                    for (Map.Entry<String, JsonElement> entry : vaultsObject.entrySet()) {
                        String key = entry.getKey();
                        int vaultNumber;

                        try {
                            vaultNumber = Integer.parseInt(key);
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        // Keys outside 0 to vaultQuantity-1 are skipped but stay in the file; with
                        // vaultQuantity 3, keys "0", "1" and "2" load and "5" does not.
                        if (vaultNumber >= 0 && vaultNumber < vaultQuantity) {
                            // A vault that cannot be read is logged and left empty, and the
                            // others still load.
                            try {
                                JsonObject vaultObject = entry.getValue().getAsJsonObject();

                                if (vaultObject.has("inventory")) {
                                    String serializedInventory = vaultObject.get("inventory").getAsString();
                                    Inventory deserializedInventory = InventorySerializer.deserializeInventory(
                                            serializedInventory,
                                            configLoader.getGuiName("Player-Vault").replace("%vault%", String.valueOf(vaultNumber + 1))
                                    );
                                    // Only the contents are copied, so the inventory keeps the
                                    // size and title made above.
                                    vaults[vaultNumber].setContents(deserializedInventory.getContents());
                                }
                            } catch (Exception e) {
                                logManager.logError("Deserialization Error", "Error deserializing inventory for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Vaults filled before the failure keep their items; the rest stay empty.
                logManager.logError("JSON Load Error", "Error loading JSON data for player " + playerUUID + ": " + e.getMessage());
            }
        }

        return vaults;
    }

    @Override
    public CompletableFuture<ItemStack> loadVaultIcon(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.supplyAsync(() -> {
            Object lock = fileLocks.computeIfAbsent(playerUUID, k -> new Object());

            synchronized (lock) {
                return loadVaultIconSync(playerUUID, vaultNumber);
            }
        });
    }

    @Override
    public ItemStack loadVaultIconSync(UUID playerUUID, int vaultNumber) {
        if (!vaultsDirectory.exists()) {
            if (!vaultsDirectory.mkdirs()) {
                logManager.logError("Icon Load Error", "Failed to create directory: " + vaultsDirectory.getAbsolutePath());
                return new ItemStack(Material.CHEST);
            }
        }

        File playerFile = new File(vaultsDirectory, playerUUID.toString() + ".json");

        if (playerFile.exists()) {
            try (FileReader reader = new FileReader(playerFile)) {
                JsonObject playerData = new JsonParser().parse(reader).getAsJsonObject();

                if (playerData.has("vaults")) {
                    JsonObject vaultsObject = playerData.getAsJsonObject("vaults");
                    String key = String.valueOf(vaultNumber);

                    if (vaultsObject.has(key)) {
                        // An entry that is not a JSON object throws here and is caught by the
                        // outer catch, so the chest is returned.
                        JsonObject vaultObject = vaultsObject.getAsJsonObject(key);

                        if (vaultObject.has("icon")) {
                            String serializedIcon = vaultObject.get("icon").getAsString();
                            try {
                                return InventorySerializer.deserializeItemStack(serializedIcon);
                            } catch (Exception e) {
                                logManager.logError("Icon Deserialization Error",
                                        "Error deserializing icon for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
                            }
                        }
                    }
                }

            } catch (Exception e) {
                logManager.logError("JSON Icon Load Error", "Error loading icon for player " + playerUUID + " vault " + vaultNumber + ": " + e.getMessage());
            }
        }

        // Also reached after an icon fails to deserialize, because that catch does not return.
        return new ItemStack(Material.CHEST);
    }

    @Override
    public CompletableFuture<Void> deleteVaultData(UUID playerUUID, int vaultNumber) {
        return CompletableFuture.runAsync(() -> {
            Object lock = fileLocks.computeIfAbsent(playerUUID, k -> new Object());

            synchronized (lock) {
                deleteVaultDataSync(playerUUID, vaultNumber);
            }
        });
    }

    @Override
    public void deleteVaultDataSync(UUID playerUUID, int vaultNumber) {
        try {
            if (!vaultsDirectory.exists()) {
                if (!vaultsDirectory.mkdirs()) {
                    logManager.logError("JSON Deletion Error", "Failed to create directory: " + vaultsDirectory.getAbsolutePath());
                    return;
                }
            }

            File playerFile = new File(vaultsDirectory, playerUUID.toString() + ".json");

            if (!playerFile.exists()) {
                return;
            }

            JsonObject playerData;
            try (FileReader reader = new FileReader(playerFile)) {
                playerData = new JsonParser().parse(reader).getAsJsonObject();
            }

            if (playerData.has("vaults")) {
                JsonObject vaultsObject = playerData.getAsJsonObject("vaults");
                // Nothing is written when nothing is stored for the vault, as for each empty vault on quit.
                if (!vaultsObject.has(String.valueOf(vaultNumber))) {
                    return;
                }
                checkStoredVault(vaultsObject, vaultNumber);
                vaultsObject.remove(String.valueOf(vaultNumber));

                // An empty "vaults" object is dropped, so the file may hold just {}; the file
                // itself is never deleted.
                if (vaultsObject.size() == 0) {
                    playerData.remove("vaults");
                }
            }

            // Also reached when the file has no "vaults" key, in which case the parsed data is
            // written back unchanged.
            try (FileWriter writer = new FileWriter(playerFile)) {
                gson.toJson(playerData, writer);
            }

        } catch (Exception e) {
            logManager.logError("JSON Deletion Error", "Error deleting JSON data for player " + playerUUID + 
                    " vault " + vaultNumber + ": " + e.getMessage());
        }
    }

    /**
     * Throws when the vault's stored entry cannot be read back, so saving the vault empty or
     * deleting it does not write over items that this server cannot load.
     */
    private void checkStoredVault(JsonObject vaultsObject, int vaultNumber) {
        JsonElement storedVault = vaultsObject.get(String.valueOf(vaultNumber));
        // A missing key or a JSON null counts as nothing stored, and an entry without "inventory"
        // passes; the deserialized result is discarded, the empty title is irrelevant, and only a
        // throw matters.
        if (storedVault != null && !storedVault.isJsonNull()) {
            JsonObject vaultObject = storedVault.getAsJsonObject();
            if (vaultObject.has("inventory")) {
                InventorySerializer.deserializeInventory(vaultObject.get("inventory").getAsString(), "");
            }
        }
    }
}
