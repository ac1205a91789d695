/*
 * Imports PlayerVaultsX vault data into this plugin's storage. runConversion walks the UUID-named
 * YAML files in the PlayerVaults newvaults folder and hands each vault entry's Base64 text to
 * deserializeItems, which calls the PlayerVaultsX serializer by reflection. Each decoded vault is
 * written through the StorageManager's synchronous save. Both counters are reset when a run
 * starts, so the getters describe only the latest run.
 */
package site.lorrira.cocovaultslite.converters;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.storage.StorageManager;
import site.lorrira.cocovaultslite.util.InventorySerializer;

public class PlayerVaultsXConverter {

    private final Main main;
    private final StorageManager storageManager;
    private final InventorySerializer inventorySerializer;
    /**
     * Counts only vaults whose items decoded to a non-null array.
     */
    private int convertedVaults = 0;
    private int convertedPlayers = 0;

    public PlayerVaultsXConverter(Main main) {
        this.main = main;
        this.storageManager = main.storageManager;
        this.inventorySerializer = main.inventorySerializer;
    }

    public void runConversion() {
        File pvxDir = new File(Bukkit.getWorldContainer(), "plugins/PlayerVaults/newvaults");

        if (!pvxDir.exists()) {
            main.logManager.logError("Conversion Error", "PlayerVaultsX data folder not found!");
            return;
        }

        convertedVaults = 0;
        convertedPlayers = 0;

        for (File file : pvxDir.listFiles()) {
            if (file.getName().endsWith(".yml")) {
                UUID playerUUID;
                try {
                    // Files whose name, with every .yml removed, is not a UUID are skipped
                    // silently.
                    playerUUID = UUID.fromString(file.getName().replace(".yml", ""));
                } catch (IllegalArgumentException e) {
                    continue;
                }

                YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
                boolean playerHasVaults = false;

                for (String key : data.getKeys(false)) {
                    if (key.startsWith("vault")) {
                        // Stored keys are one-based and the saved vault numbers zero-based: vault3
                        // gives index 2, and the title adds the one back as Vault 3.
                        int vaultNumber = Integer.parseInt(key.replace("vault", "")) - 1;
                        String base64Data = data.getString(key);

                        ItemStack[] items = deserializeItems(base64Data);

                        // A null result means decoding failed and was already logged, so that
                        // vault is skipped and not counted.
                        if (items != null) {
                            Inventory inventory = Bukkit.createInventory(null, 54, "Vault " + (vaultNumber + 1));
                            inventory.setContents(items);

                            storageManager.saveVaultDataSync(playerUUID, vaultNumber, inventory, new ItemStack(Material.CHEST));
                            convertedVaults++;
                            playerHasVaults = true;
                        }
                    }
                }

                if (playerHasVaults) {
                    convertedPlayers++;
                    main.logManager.logInfo("Converted vaults for player: " + playerUUID.toString());
                }
            }
        }

        main.logManager.logInfo("Conversion Complete: Converted " + convertedVaults + " vaults from " + convertedPlayers + " players.");
    }

    private ItemStack[] deserializeItems(String base64) {
        try {
            byte[] bytes = Base64Coder.decodeLines(base64);

            // The class is looked up on every call and the static readInventory invoked with a
            // null target, so the PlayerVaultsX classes must be reachable from this plugin's class
            // loader.
            Class<?> cl = Class.forName("com.drtshock.playervaults.vaultmanagement.CardboardBoxSerialization");
            Method method = cl.getDeclaredMethod("readInventory", byte[].class);
            method.setAccessible(true);

            return (ItemStack[]) method.invoke(null, bytes);
        } catch (ClassNotFoundException e) {
            main.logManager.logError("Class Not Found", "Ensure that PlayerVaultsX is installed: " + e.getMessage());
        } catch (Exception e) {
            main.logManager.logError("Deserialization Error", "Failed to deserialize items: " + e.getMessage());
        }
        return null;
    }

    /**
     * Both getters return zero before any run.
     */
    public int getConvertedVaults() {
        return convertedVaults;
    }

    public int getConvertedPlayers() {
        return convertedPlayers;
    }
}
