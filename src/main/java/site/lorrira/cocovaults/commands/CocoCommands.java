/*
 * Handles /cocovaults and its tab completion. onCommand applies its gates in a fixed order: a
 * subcommand must be given, the sender must be a player, the player's vault data must be loaded
 * and the player must hold the Open-Vaults permission. It then dispatches on the first argument to
 * admin, gui, icon or a vault number. Admin subcommands also need Admin-Vaults and act on online
 * target players. Vault numbers typed by users are 1-based and are always turned into 0-based
 * indexes before CocoVaults is called. Every path returns true, so Bukkit never prints the
 * command's usage text.
 */
package site.lorrira.cocovaults.commands;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import site.lorrira.cocovaults.Main;
import site.lorrira.cocovaults.config.ConfigLoader;
import site.lorrira.cocovaultslite.internal.LogManager;
import site.lorrira.cocovaults.plugin.CocoVaults;
import site.lorrira.cocovaults.storage.StorageManager;
import site.lorrira.cocovaults.storage.YAMLStorageManager;

public class CocoCommands implements CommandExecutor, TabCompleter {
    private final Main main;
    private final ConfigLoader configLoader;
    private final CocoVaults cocoVaults;
    private final StorageManager storageManager;
    /**
     * A separate LogManager is created from main rather than reusing Main's instance.
     */
    private final LogManager logManager;

    public CocoCommands(Main main, ConfigLoader configLoader, CocoVaults cocoVaults, StorageManager storageManager) {
        this.main = main;
        this.configLoader = configLoader;
        this.cocoVaults = cocoVaults;
        this.storageManager = storageManager;
        this.logManager = new LogManager(main);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!cmd.getName().equalsIgnoreCase("cocovaults")) {
            return true;
        }

        // This check comes before the player check, so a console sender with no arguments gets
        // No-Subcmd instead of Only-players.
        if (args.length == 0) {
            sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
            return true;
        }
        // Because this check runs before the switch, every subcommand is player-only, including
        // admin reload. This is also what makes the Player cast in the view branch hold.
        if (!(sender instanceof Player)) {
            logManager.logError("Command Error", "Command issued by non-player entity.");
            sender.sendMessage(configLoader.getPrefixedMessage("Only-players"));
            return true;
        }

        Player player = (Player) sender;
        UUID playerUUID = player.getUniqueId();

        // Required even for admin subcommands, which act on other players. The sender's own data
        // must be loaded before anything else runs.
        if (!cocoVaults.areVaultsLoaded(playerUUID)) {
            logManager.logError("Data Loading Error", "Failed to load vault data for player: " + player.getName());
            player.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
            return true;
        }

        // Read before the switch but only used by the default branch's range check.
        int vaultQuantity = cocoVaults.getPlayerVaultCount(player);

        // The base permission gates everything, so an admin needs both Open-Vaults and
        // Admin-Vaults.
        if (!player.hasPermission(configLoader.getPermission("Open-Vaults"))) {
            logManager.logInfo("Permission Denied: Open Vaults");
            player.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "admin":
                if (args.length < 2) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return true;
                }
                handleAdminCommand(sender, args);
                break;
            case "gui":
                cocoVaults.loadVaultForPlayer(player);
                logManager.logInfo("Opening Vault GUI for player: " + player.getName());
                cocoVaults.openVaultGUI(player, 1);
                break;
            case "icon":
                // Needs a material and a vault number, for example "icon DIAMOND 2", which gives
                // three arguments.
                if (args.length < 3) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return true;
                }
                handleIconCommand(player, args);
                break;
            default:
                int vaultNumber;
                try {
                    // "/cocovaults 3" gives index 2. With 5 vaults, "5" gives index 4 and opens,
                    // while "6" gives 5 and "0" gives -1, and both get No-More-Vaults. Text that
                    // is not a number, or one too large for an int, throws and gets Invalid-Vault.
                    vaultNumber = Integer.parseInt(args[0]) - 1;
                } catch (NumberFormatException e) {
                    logManager.logError("Invalid Vault Number", "Invalid vault number provided by player: " + player.getName());
                    player.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
                    return true;
                }

                if (vaultNumber >= 0 && vaultNumber < vaultQuantity) {
                    logManager.logInfo("Vault accessed by player: " + player.getName() + ", Vault: " + (vaultNumber + 1));
                    cocoVaults.openAndRegisterVault(player, vaultNumber);
                } else {
                    player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
                }
                break;
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("cocovaults")) {
            // Each position is matched by prefix: a first argument of "g" suggests only "gui", and
            // after "admin", "re" suggests "reload".
            if (args.length == 1) {
                return Stream.of("admin", "gui", "icon")
                        .filter(cmd -> cmd.startsWith(args[0].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args.length == 2) {
                if (args[0].equalsIgnoreCase("admin")) {
                    return Stream.of("reload", "forceopen", "view", "delete")
                            .filter(subCmd -> subCmd.startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args[0].equalsIgnoreCase("icon")) {
                    // Material names are upper-case enum names, so the typed prefix is
                    // upper-cased, and "dia" matches names starting with "DIA".
                    return Stream.of(Material.values())
                            .map(Enum::name)
                            .filter(material -> material.startsWith(args[1].toUpperCase()))
                            .collect(Collectors.toList());
                }
            } else if (args.length == 3 && args[0].equalsIgnoreCase("icon")) {
                return Stream.of("<VAULT>")
                        .collect(Collectors.toList());
            }
        }
        // Returning null makes Bukkit fall back to its default completion of online player names,
        // which fits the player-name position of the admin subcommands.
        return null;
    }

    private void handleAdminCommand(CommandSender sender, String[] args) {
        // Checked on the sender, in addition to the Open-Vaults check already passed in onCommand.
        if (!sender.hasPermission(configLoader.getPermission("Admin-Vaults"))) {
            logManager.logInfo("Permission Denied: Admin Vaults");
            sender.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "reload":
                logManager.logInfo("Reloading configuration and storage.");
                // The config is reloaded first, so the new YAMLStorageManager is built from the
                // fresh settings. switchStorageManager returns a future, so the success or failure
                // message may reach the sender after this method has returned.
                configLoader.reloadConfig();
                StorageManager newStorageManager = new YAMLStorageManager(main, configLoader);
                cocoVaults.switchStorageManager(newStorageManager)
                    .thenRun(() -> {
                        logManager.logInfo("Reload successful.");
                        sender.sendMessage(configLoader.getPrefixedMessage("Reloaded-Success"));
                    })
                    .exceptionally(ex -> {
                        logManager.logError("Reload Failure", ex.getMessage());
                        sender.sendMessage(configLoader.getPrefixedMessage("Reloaded-Failure"));
                        return null;
                    });
                break;
            case "forceopen":
                // Expects "admin forceopen <player> <vault>", which is four arguments counting
                // "admin". The view and delete branches use the same layout.
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                // Only players who are online are found here, and a player who is offline gives
                // null and No-Player-Found.
                Player targetPlayer = main.getServer().getPlayer(args[2]);
                if (targetPlayer == null) {
                    logManager.logError("Player Not Found", "No player found with name: " + args[2]);
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
                    return;
                }
                int vaultNumber;
                try {
                    // Same 1-based to 0-based conversion as the player path. No vault-count check
                    // is made before the call here.
                    vaultNumber = Integer.parseInt(args[3]) - 1;
                } catch (NumberFormatException e) {
                    logManager.logError("Invalid Vault Number", "Invalid vault number for force open command.");
                    sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
                    return;
                }
                cocoVaults.openAndRegisterVault(targetPlayer, vaultNumber);
                break;
            case "view":
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                Player target = main.getServer().getPlayer(args[2]);
                if (target == null) {
                    logManager.logError("Player Not Found", "No player found with name: " + args[2]);
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
                    return;
                }
                int viewVaultNumber;
                try {
                    viewVaultNumber = Integer.parseInt(args[3]) - 1;
                } catch (NumberFormatException e) {
                    logManager.logError("Invalid Vault Number", "Invalid vault number for view command.");
                    sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
                    return;
                }
                // The cast holds because onCommand already rejected every sender that is not a
                // Player.
                cocoVaults.openVaultForAdmin((Player) sender, target, viewVaultNumber);
                break;
            case "delete":
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                handleDeleteVaultCommand(sender, args[2], args[3]);
                break;
            default:
                sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                break;
        }
    }

    /**
     * Resolves the target among online players, turns the 1-based number into an index and lets
     * deleteVault decide. A false result is reported as No-More-Vaults. The success message
     * substitutes the raw typed text, so "03" is shown as "03" rather than "3".
     */
    private void handleDeleteVaultCommand(CommandSender sender, String targetName, String vaultNumberStr) {
        Player target = main.getServer().getPlayer(targetName);
        if (target == null) {
            logManager.logError("Player Not Found", "No player found with name: " + targetName);
            sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
            return;
        }

        UUID playerUUID = target.getUniqueId();
        int vaultNumber;
        try {
            vaultNumber = Integer.parseInt(vaultNumberStr) - 1;
        } catch (NumberFormatException e) {
            logManager.logError("Invalid Vault Number", "Invalid vault number for delete command.");
            sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
            return;
        }

        boolean success = cocoVaults.deleteVault(playerUUID, vaultNumber);
        if (success) {
            logManager.logInfo("Vault deleted successfully for player: " + targetName + ", Vault: " + vaultNumberStr);
            sender.sendMessage(configLoader.getPrefixedMessage("Vault-Deleted").replace("%vault%", vaultNumberStr));
        } else {
            logManager.logError("Vault Deletion Failed", "No more vaults found for deletion.");
            sender.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
        }
    }

    private void handleIconCommand(Player player, String[] args) {
        // Needs Change-Icons on top of the base Open-Vaults permission that onCommand already
        // checked.
        if (!player.hasPermission(configLoader.getPermission("Change-Icons"))) {
            logManager.logInfo("Permission Denied: Change Icons for player: " + player.getName());
            player.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return;
        }

        // matchMaterial resolves the typed name, and the result must also be an item, so materials
        // that cannot exist as an item are rejected with Invalid-Material.
        Material iconMaterial = Material.matchMaterial(args[1]);
        if (iconMaterial == null || !iconMaterial.isItem()) {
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

        // A stack of one of the chosen material becomes the icon. The log line is written before
        // setVaultIcon is called, whatever that call then does.
        ItemStack iconItem = new ItemStack(iconMaterial);
        logManager.logInfo("Icon changed for player: " + player.getName() + ", Vault: " + vaultNumberStr);
        cocoVaults.setVaultIcon(player, vaultNumber, iconItem);
    }
}
