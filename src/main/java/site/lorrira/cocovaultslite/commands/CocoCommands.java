/*
 * Handles the cocovaults and cv commands and their tab completion for a vault plugin. The first
 * argument picks admin, gui or icon; any other word is read as a vault number to open for the
 * sending player. Each handler checks the sender type, permission and arguments, replies with a
 * prefixed message key from ConfigLoader, and hands the vault work to CocoVaults, whose loads and
 * storage switches return futures that the follow-up steps are chained onto. Additional-vault
 * grants are stored per UUID in ConfigLoader, and handlers that change them refresh the online
 * player's count and reload that player's vaults. An import must be issued twice, which is tracked
 * per sender in a set held by this instance.
 */
package site.lorrira.cocovaultslite.commands;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.config.ConfigLoader;
import site.lorrira.cocovaultslite.converters.PlayerVaultsXConverter;
import site.lorrira.cocovaultslite.internal.LogManager;
import site.lorrira.cocovaultslite.plugin.CocoVaults;
import site.lorrira.cocovaultslite.storage.JSONStorageManager;
import site.lorrira.cocovaultslite.storage.StorageManager;
import site.lorrira.cocovaultslite.storage.YAMLStorageManager;

public class CocoCommands implements CommandExecutor, TabCompleter {

    private final Main main;
    private final ConfigLoader configLoader;
    private final CocoVaults cocoVaults;
    /**
     * Read by the reload handler only to check whether the active backend is the YAML
     * implementation; it is assigned only in the constructor.
     */
    private StorageManager storageManager;
    private final LogManager logManager;

    /**
     * Holds senders who have run admin import once and still owe the confirming second run. An
     * entry is removed only when that second run proceeds, and nothing here expires it, so a later
     * import by the same sender at any time counts as the confirmation.
     */
    private final Set<UUID> pendingConfirmations = new HashSet<>();

    public CocoCommands(Main main, ConfigLoader configLoader, CocoVaults cocoVaults, StorageManager storageManager) {
        this.main = main;
        this.configLoader = configLoader;
        this.cocoVaults = cocoVaults;
        this.storageManager = storageManager;
        // LogManager is built per instance from main rather than passed in.
        this.logManager = new LogManager(main);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Both command names are handled the same way. Any other command falls through to the
        // final return true, so Bukkit never prints the usage text for it.
        if (cmd.getName().equalsIgnoreCase("cocovaults") || cmd.getName().equalsIgnoreCase("cv")) {
            if (args.length == 0) {
                sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                return true;
            }

            // The first argument is matched case-insensitively. Anything other than admin, gui or
            // icon is treated as a vault number, so "/cv 3" opens vault 3, and "/cv foo" from a
            // loaded, permitted player ends in Invalid-Vault.
            switch (args[0].toLowerCase()) {
                case "admin":
                    // admin needs at least an action word in args[1]; the deeper argument counts
                    // are checked per action in handleAdminCommand.
                    if (args.length < 2) {
                        sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                        return true;
                    }
                    handleAdminCommand(sender, args);
                    break;
                case "gui":
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(configLoader.getPrefixedMessage("Only-players"));
                        return true;
                    }
                    Player player = (Player) sender;
                    // Loads the player's vaults into CocoVaults, then opens the GUI at page 1.
                    cocoVaults.loadVaultForPlayer(player).thenRun(() -> cocoVaults.openVaultGUI(player, 1));
                    break;
                case "icon":
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(configLoader.getPrefixedMessage("Only-players"));
                        return true;
                    }
                    // icon needs a material and a vault number, as in "/cv icon diamond 2", so
                    // three arguments including the word icon.
                    if (args.length < 3) {
                        sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                        return true;
                    }
                    handleIconCommand((Player) sender, args);
                    break;
                default:
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(configLoader.getPrefixedMessage("Only-players"));
                        return true;
                    }
                    // Only args[0] is passed on; any further arguments are ignored.
                    handleOpenVaultCommand((Player) sender, args[0]);
                    break;
            }
        }
        return true;
    }

    private void handleAdminCommand(CommandSender sender, String[] args) {
        // One permission, read from config under Admin-Vaults, gates every admin action. Import
        // also checks a fixed permission node of its own.
        if (!sender.hasPermission(configLoader.getPermission("Admin-Vaults"))) {
            logManager.logInfo("Permission Denied: Admin Vaults");
            sender.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return;
        }

        // forceopen, view, delete, give and removegived all take a player name and a number, so
        // each needs four arguments, as in "admin delete Steve 2". reload needs only the action
        // word, and import checks its own count.
        switch (args[1].toLowerCase()) {
            case "reload":
                handleReloadCommand(sender);
                break;
            case "import":
                handleImportCommand(sender, args);
                break;
            case "forceopen":
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                handleForceOpenCommand(sender, args[2], args[3]);
                break;
            case "view":
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                handleViewCommand(sender, args[2], args[3]);
                break;
            case "delete":
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                handleDeleteVaultCommand(sender, args[2], args[3]);
                break;
            case "give":
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                handleGiveVaultsCommand(sender, args[2], args[3]);
                break;
            case "removegived":
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                handleRemoveGivedVaultsCommand(sender, args[2], args[3]);
                break;
            default:
                sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Subcommand"));
                break;
        }
    }

    /**
     * Clears the caches and reloads the config first, then decides whether the storage backend
     * must be rebuilt. It stops early without saving or switching, only reloading each online
     * player's vaults, when the mode was YAML, still is YAML, and the current manager is the YAML
     * implementation. Every other case, including JSON to JSON, saves each online player's vaults
     * synchronously and swaps in a newly built manager.
     */
    private void handleReloadCommand(CommandSender sender) {
        logManager.logInfo("Reloading configuration and storage.");

        String currentStorageMode = configLoader.getStorageMode().toUpperCase();
        // Computed before reloadConfig so it reflects the mode that was in effect. The instanceof
        // test keeps the early exit from firing when the config says YAML but a different manager
        // is active.
        boolean isCurrentlyYaml = currentStorageMode.equals("YAML") && storageManager instanceof YAMLStorageManager;

        cocoVaults.clearAllCaches();
        logManager.logSuccess("Cache has been cleared.");

        configLoader.reloadConfig();
        logManager.logSuccess("Configuration has been reloaded.");

        String newStorageMode = configLoader.getStorageMode().toUpperCase();

        if (newStorageMode.equals("YAML") && isCurrentlyYaml) {
            logManager.logInfo("Storage mode is YAML and already in use; skipping data saving.");
            Bukkit.getOnlinePlayers().forEach(cocoVaults::loadVaultForPlayer);
            sender.sendMessage(configLoader.getPrefixedMessage("Reloaded-Success"));
            return;
        }

        logManager.logInfo("Reloading configuration and storage.");

        // Saved synchronously, so every online player's data has been written before the switch
        // below starts.
        for (Player player : Bukkit.getOnlinePlayers()) {
            cocoVaults.saveVaultForPlayerSync(player.getUniqueId());
        }
        logManager.logSuccess("All player vaults have been saved.");

        StorageManager newStorageManager;
        // Mode names are compared after upper-casing, so "json" in the config selects JSON. Any
        // other value aborts with Storage-Mode-Invalid after the vaults were already saved, and no
        // switch is made.
        switch (newStorageMode) {
            case "YAML":
                newStorageManager = new YAMLStorageManager(main, configLoader);
                logManager.logInfo("Storage mode set to: YAML");
                break;
            case "JSON":
                newStorageManager = new JSONStorageManager(main, configLoader);
                logManager.logInfo("Storage mode set to: JSON");
                break;
            default:
                logManager.logError("Invalid Storage Mode", "Storage mode " + newStorageMode + " is not supported.");
                sender.sendMessage(configLoader.getPrefixedMessage("Storage-Mode-Invalid"));
                return;
        }

        // switchStorageManager returns a future. The success message is sent from thenRun, and a
        // failure in the chain reaches exceptionally, which logs the exception message and reports
        // Reloaded-Failure; its null return only satisfies the function type.
        cocoVaults.switchStorageManager(newStorageManager)
                .thenRun(() -> {
                    logManager.logSuccess("Storage has been switched successfully.");
                    sender.sendMessage(configLoader.getPrefixedMessage("Reloaded-Success"));
                })
                .exceptionally(ex -> {
                    logManager.logError("Reload Failure", ex.getMessage());
                    sender.sendMessage(configLoader.getPrefixedMessage("Reloaded-Failure"));
                    return null;
                });
    }

    /**
     * Uses a two-step confirmation: the first run records the sender and asks to confirm, and the
     * second run clears the record and starts the conversion, as in "/cv admin import
     * playervaultsx" sent twice. The argument count and permission are checked before the set is
     * touched, so a short or denied command never arms it. The import type is checked only inside
     * the async task, so an unknown name still uses up the confirmation and shows
     * Conversion-Started before Invalid-Import-Plugin.
     */
    private void handleImportCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
            return;
        }

        String importType = args[2].toLowerCase();

        if (!sender.hasPermission("cocovaults.admin.import")) {
            sender.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return;
        }

        // Non-player senders share one fixed id so their confirmation can be matched
        UUID senderUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : new UUID(0L, 0L);

        if (!pendingConfirmations.contains(senderUUID)) {
            pendingConfirmations.add(senderUUID);
            sender.sendMessage(configLoader.getPrefixedMessage("Import-Confirmation"));
            return;
        }

        pendingConfirmations.remove(senderUUID);

        sender.sendMessage(configLoader.getPrefixedMessage("Conversion-Started"));

        // Conversion runs off the main thread through the Bukkit scheduler. The counts are read
        // after runConversion returns and are substituted for the %vaults% and %players%
        // placeholders in Conversion-Complete.
        Bukkit.getScheduler().runTaskAsynchronously(main, () -> {
            switch (importType) {
                case "playervaultsx":
                    PlayerVaultsXConverter pvxConverter = new PlayerVaultsXConverter(main);
                    pvxConverter.runConversion();
                    // Online players' vaults are reloaded, so their next save keeps what was
                    // imported.
                    Bukkit.getOnlinePlayers().forEach(cocoVaults::loadVaultForPlayer);

                    int convertedVaults = pvxConverter.getConvertedVaults();
                    int convertedPlayers = pvxConverter.getConvertedPlayers();

                    String completionMessage = configLoader.getPrefixedMessage("Conversion-Complete")
                            .replace("%vaults%", String.valueOf(convertedVaults))
                            .replace("%players%", String.valueOf(convertedPlayers));

                    sender.sendMessage(completionMessage);
                    break;
                default:
                    sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Import-Plugin"));
                    return;
            }
        });
    }

    /**
     * The target must be online, because Bukkit.getPlayer looks up by name among connected
     * players. The number typed is 1-based and becomes a 0-based index, so "3" becomes 2.
     */
    private void handleForceOpenCommand(CommandSender sender, String targetName, String vaultNumberStr) {
        Player targetPlayer = Bukkit.getPlayer(targetName);
        if (targetPlayer == null) {
            logManager.logError("Player Not Found", "No player found with name: " + targetName);
            sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
            return;
        }

        int vaultNumber;
        try {
            vaultNumber = Integer.parseInt(vaultNumberStr) - 1;
        } catch (NumberFormatException e) {
            logManager.logError("Invalid Vault Number", "Invalid vault number for force open command.");
            sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
            return;
        }

        // The vault opens for the target player, not the sender, and the index is passed on as is,
        // with no range check in this method.
        cocoVaults.openAndRegisterVault(targetPlayer, vaultNumber);
    }

    /**
     * The sender must be a player because the target's vault is shown to the sender. The target
     * must be online.
     */
    private void handleViewCommand(CommandSender sender, String targetName, String vaultNumberStr) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configLoader.getPrefixedMessage("Only-players"));
            return;
        }

        Player adminPlayer = (Player) sender;
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            logManager.logError("Player Not Found", "No player found with name: " + targetName);
            sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
            return;
        }

        int viewVaultNumber;
        try {
            viewVaultNumber = Integer.parseInt(vaultNumberStr) - 1;
        } catch (NumberFormatException e) {
            logManager.logError("Invalid Vault Number", "Invalid vault number for view command.");
            sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
            return;
        }

        // Unlike forceopen, this passes both players so the admin sees the target's vault.
        cocoVaults.openVaultForAdmin(adminPlayer, target, viewVaultNumber);
    }

    /**
     * Works for offline targets by looking up the name with the deprecated
     * getOfflinePlayer(String), whose warning is suppressed. A target counts as found if they have
     * joined before or are online now.
     */
    private void handleDeleteVaultCommand(CommandSender sender, String targetName, String vaultNumberStr) {
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (target == null || (!target.hasPlayedBefore() && !target.isOnline())) {
            logManager.logError("Player Not Found", "No player found with name: " + targetName);
            sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
            return;
        }

        UUID targetUUID = target.getUniqueId();

        int vaultNumber;
        try {
            vaultNumber = Integer.parseInt(vaultNumberStr) - 1;
        } catch (NumberFormatException e) {
            logManager.logError("Invalid Vault Number", "Invalid vault number for delete command.");
            sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
            return;
        }

        // The count is read before any loading so the load knows how many vaults to bring in.
        int vaultQuantity = cocoVaults.getPlayerVaultCount(targetUUID);

        // When the vaults are not loaded, the deletion is deferred into thenRun on the load
        // future, and the return stops the direct call below, so the deletion runs exactly once. A
        // failed load reports Data-Loading-Error instead.
        if (!cocoVaults.areVaultsLoaded(targetUUID)) {
            cocoVaults.loadVaultForPlayer(targetUUID, vaultQuantity)
                .thenRun(() -> deleteVault(sender, targetUUID, vaultNumber, targetName, vaultNumberStr))
                .exceptionally(ex -> {
                    logManager.logError("Data Loading Error", "Failed to load vault data for player: " + targetName);
                    sender.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
                    return null;
                });
            return;
        }

        deleteVault(sender, targetUUID, vaultNumber, targetName, vaultNumberStr);
    }

    /**
     * After a successful delete, one additional-vault grant is taken back if any remain; for
     * example, 3 becomes 2 and the message shows 2. When the grant count is already 0, it is left
     * unchanged. A failed delete reports No-More-Vaults.
     */
    private void deleteVault(CommandSender sender, UUID targetUUID, int vaultNumber, String targetName, String vaultNumberStr) {
        boolean success = cocoVaults.deleteVault(targetUUID, vaultNumber);
        if (success) {
            logManager.logInfo("Vault deleted successfully for player: " + targetName + ", Vault: " + vaultNumberStr);
            sender.sendMessage(configLoader.getPrefixedMessage("Vault-Deleted").replace("%vault%", vaultNumberStr));

            int currentAdditional = configLoader.getAdditionalVaults(targetUUID);
            if (currentAdditional > 0) {
                configLoader.setAdditionalVaults(targetUUID, currentAdditional - 1);
                sender.sendMessage(configLoader.getPrefixedMessage("Additional-Vaults-Updated").replace("%current%", String.valueOf(currentAdditional - 1)));
            }

            Player targetPlayer = Bukkit.getPlayer(targetUUID);
            // Any open vault is closed when the target is online and viewing one; the check does
            // not compare which vault number is open.
            if (targetPlayer != null && cocoVaults.isPlayerViewingVault(targetPlayer)) {
                targetPlayer.closeInventory();
                targetPlayer.sendMessage(configLoader.getPrefixedMessage("Vault-Closed-Due-To-Deletion"));
            }
        } else {
            logManager.logError("Vault Deletion Failed", "No vault found for deletion.");
            sender.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
        }
    }

    /**
     * The target must have joined before; unlike delete, being online now is not checked. The
     * count must be a positive integer, so "0", "-2" and "abc" all get No-Valid-Count-Give. The
     * grant is added to the stored value, so 2 existing plus 3 gives 5, and the message reports
     * the 3 given.
     */
    private void handleGiveVaultsCommand(CommandSender sender, String targetName, String countStr) {
        @SuppressWarnings("deprecation")
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(targetName);
        if (targetPlayer == null || !targetPlayer.hasPlayedBefore()) {
            logManager.logError("Player Not Found", "No player found with name: " + targetName);
            sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
            return;
        }

        int additionalCount;
        try {
            additionalCount = Integer.parseInt(countStr);
            if (additionalCount <= 0) {
                sender.sendMessage(configLoader.getPrefixedMessage("No-Valid-Count-Give"));
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(configLoader.getPrefixedMessage("No-Valid-Count-Give"));
            return;
        }

        UUID targetUUID = targetPlayer.getUniqueId();

        int currentAdditional = configLoader.getAdditionalVaults(targetUUID);
        configLoader.setAdditionalVaults(targetUUID, currentAdditional + additionalCount);

        sender.sendMessage(configLoader.getPrefixedMessage("Gived-Vaults").replace("%count%", String.valueOf(additionalCount)).replace("%player%", targetPlayer.getName()));

        // For an online target, the count obtained through the Player overload is written into the
        // UUID entry, and then the player's vaults are reloaded.
        Player onlinePlayer = Bukkit.getPlayer(targetUUID);
        if (onlinePlayer != null) {
            cocoVaults.setPlayerVaultCount(targetUUID, cocoVaults.getPlayerVaultCount(onlinePlayer));
            cocoVaults.loadVaultForPlayer(onlinePlayer);
        }
    }

    /**
     * Subtracts from the stored grant but never below zero. With 2 granted and 3 requested, it
     * reports Not-Enough-Vaults-To-Remove with %current% 2 and %requested% 3 and changes nothing.
     * Otherwise, 5 minus 3 stores 2.
     */
    private void handleRemoveGivedVaultsCommand(CommandSender sender, String targetName, String countStr) {
        @SuppressWarnings("deprecation")
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(targetName);
        if (targetPlayer == null || !targetPlayer.hasPlayedBefore()) {
            logManager.logError("Player Not Found", "No player found with name: " + targetName);
            sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
            return;
        }

        int removeCount;
        try {
            removeCount = Integer.parseInt(countStr);
            if (removeCount <= 0) {
                sender.sendMessage(configLoader.getPrefixedMessage("No-Valid-Count-Remove"));
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(configLoader.getPrefixedMessage("No-Valid-Count-Remove"));
            return;
        }

        UUID targetUUID = targetPlayer.getUniqueId();

        int currentAdditional = configLoader.getAdditionalVaults(targetUUID);
        if (currentAdditional < removeCount) {
            sender.sendMessage(configLoader.getPrefixedMessage("Not-Enough-Vaults-To-Remove")
                    .replace("%current%", String.valueOf(currentAdditional))
                    .replace("%requested%", String.valueOf(removeCount)));
            return;
        }
        
        configLoader.setAdditionalVaults(targetUUID, currentAdditional - removeCount);

        sender.sendMessage(configLoader.getPrefixedMessage("Removed-Vaults").replace("%count%", String.valueOf(removeCount)).replace("%player%", targetPlayer.getName()));

        Player onlinePlayer = Bukkit.getPlayer(targetUUID);
        if (onlinePlayer != null) {
            cocoVaults.setPlayerVaultCount(targetUUID, cocoVaults.getPlayerVaultCount(onlinePlayer));
            // After the reload, every vault at an index at or above the new count is deleted, and
            // the player is told its 1-based number. For example, a count of 4 with 6 vaults
            // deletes indices 4 and 5, reported as vaults 5 and 6. The early return covers a
            // missing array or an array with nothing beyond the count.
            cocoVaults.loadVaultForPlayer(onlinePlayer).thenRun(() -> {
                int newVaultCount = cocoVaults.getPlayerVaultCount(onlinePlayer);
                Inventory[] vaults = cocoVaults.getPlayerVaults(targetUUID);

                if (vaults == null || vaults.length <= newVaultCount) {
                    return;
                }

                for (int i = newVaultCount; i < vaults.length; i++) {
                    boolean deleted = cocoVaults.deleteVault(targetUUID, i);
                    if (deleted) {
                        onlinePlayer.sendMessage(configLoader.getPrefixedMessage("Vault-Removed").replace("%vault%", String.valueOf(i + 1)));
                    }
                }
            });
        } else {
            // For an offline target, this runs asynchronously and uses the player's vault count as
            // the first index to delete. Each deletion is logged rather than messaged, because the
            // player is not online.
            Bukkit.getScheduler().runTaskAsynchronously(main, () -> {
                int newVaultCount = cocoVaults.getPlayerVaultCount(targetUUID);
                Inventory[] vaults = cocoVaults.getPlayerVaults(targetUUID);

                if (vaults == null || vaults.length <= newVaultCount) {
                    return;
                }

                for (int i = newVaultCount; i < vaults.length; i++) {
                    boolean deleted = cocoVaults.deleteVault(targetUUID, i);
                    if (deleted) {
                        logManager.logInfo("Vault " + (i + 1) + " removed from player " + targetPlayer.getName());
                    }
                }
            });
        }
    }

    /**
     * The checks run in this order: vaults loaded, count read, permission, number parsed, range.
     * Unlike delete, this never loads data on demand, so an unloaded player gets
     * Data-Loading-Error. With a count of 5, "1" maps to index 0 and opens, while "0" gives -1 and
     * "6" gives 5, and both get No-More-Vaults.
     */
    private void handleOpenVaultCommand(Player player, String vaultNumberStr) {
        UUID playerUUID = player.getUniqueId();

        if (!cocoVaults.areVaultsLoaded(playerUUID)) {
            logManager.logError("Data Loading Error", "Failed to load vault data for player: " + player.getName());
            player.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
            return;
        }

        int vaultQuantity = cocoVaults.getPlayerVaultCount(player);

        if (!player.hasPermission(configLoader.getPermission("Open-Vaults"))) {
            logManager.logInfo("Permission Denied: Open Vaults");
            player.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return;
        }

        int vaultNumber;
        try {
            vaultNumber = Integer.parseInt(vaultNumberStr) - 1;
        } catch (NumberFormatException e) {
            logManager.logError("Invalid Vault Number", "Invalid vault number provided by player: " + player.getName());
            player.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
            return;
        }

        if (vaultNumber >= 0 && vaultNumber < vaultQuantity) {
            cocoVaults.openAndRegisterVault(player, vaultNumber);
        } else {
            player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
        }
    }

    /**
     * The material is matched on the upper-cased name, so "diamond" resolves to DIAMOND, and an
     * unknown name gets Invalid-Material. The vault number is turned into a 0-based index with no
     * range check here.
     */
    private void handleIconCommand(Player player, String[] args) {
        if (!player.hasPermission(configLoader.getPermission("Change-Icons"))) {
            logManager.logInfo("Permission Denied: Change Icons for player: " + player.getName());
            player.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return;
        }

        Material iconMaterial = Material.matchMaterial(args[1].toUpperCase());
        if (iconMaterial == null) {
            logManager.logError("Invalid Material", "Material not found or invalid for icon: " + args[1]);
            player.sendMessage(configLoader.getPrefixedMessage("Invalid-Material"));
            return;
        }

        String vaultNumberStr = args[2];
        int vaultNumber;
        try {
            vaultNumber = Integer.parseInt(vaultNumberStr) - 1;
        } catch (NumberFormatException e) {
            logManager.logError("Invalid Vault Number", "Invalid vault number for icon change.");
            player.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
            return;
        }

        // The icon is a new single-item stack of the material, so only the material type is
        // carried over.
        ItemStack iconItem = new ItemStack(iconMaterial);
        logManager.logInfo("Icon changed for player: " + player.getName() + ", Vault: " + vaultNumberStr);
        cocoVaults.setVaultIcon(player, vaultNumber, iconItem);
        // setVaultIcon answers a vault the player does not have, and keeps the icon only when it
        // is set.
        if (cocoVaults.getVaultIcon(player.getUniqueId(), vaultNumber) == iconItem) {
            player.sendMessage(configLoader.getPrefixedMessage("Changed-Icon"));
        }
    }

    /**
     * Suggestions depend on how many arguments are being typed. Returning null for the player-name
     * position of forceopen, view, delete, give and removegived lets Bukkit fall back to its
     * default completion of online player names. The <VAULT> and <AMOUNT> entries are hints rather
     * than values, and removegived is shown <VAULT> even though it takes a count.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("cocovaults") || command.getName().equalsIgnoreCase("cv")) {
            if (args.length == 1) {
                // Filters by prefix against the lower-cased typed text, so "ad" suggests admin and
                // an empty word suggests all three.
                return Stream.of("admin", "gui", "icon")
                        .filter(cmd -> cmd.startsWith(args[0].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("admin")) {
                if (args.length == 2) {
                    return Stream.of("reload", "forceopen", "view", "delete", "give", "import", "removegived")
                            .filter(subCmd -> subCmd.startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args.length == 3 && args[1].equalsIgnoreCase("import")) {
                    // The suggestion keeps its mixed case but is matched in lower case, so "play"
                    // suggests PlayerVaultsX; the import handler lower-cases it again.
                    return Stream.of("PlayerVaultsX")
                            .filter(plugin -> plugin.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args.length == 3) {
                    switch (args[1].toLowerCase()) {
                        case "forceopen":
                        case "view":
                        case "delete":
                        case "give":
                        case "removegived":
                            return null;
                        default:
                            return Collections.emptyList();
                    }
                } else if (args.length == 4) {
                    switch (args[1].toLowerCase()) {
                        case "forceopen":
                        case "view":
                        case "delete":
                        case "removegived":
                            return Collections.singletonList("<VAULT>");
                        case "give":
                            return Collections.singletonList("<AMOUNT>");
                        default:
                            return Collections.emptyList();
                    }
                }
            } else if (args[0].equalsIgnoreCase("icon")) {
                if (args.length == 2) {
                    // Lists every Material constant name that starts with the upper-cased prefix,
                    // so an empty prefix returns the whole enum.
                    return Arrays.stream(Material.values())
                            .map(Enum::name)
                            .filter(material -> material.startsWith(args[1].toUpperCase()))
                            .collect(Collectors.toList());
                } else if (args.length == 3) {
                    return Collections.singletonList("<VAULT>");
                }
            }
        }
        // Reached for other commands, unhandled positions, or first words other than admin and
        // icon, so no suggestions are shown.
        return Collections.emptyList();
    }
}
