/*
 * Handles the cocovaults command and its tab completion. onCommand filters in a fixed order:
 * missing subcommand, non-player sender, vaults not yet loaded, missing Open-Vaults permission. It
 * then dispatches on the first argument to admin actions, icon changes, the GUI or numeric vault
 * opening, handing the vault work to CocoVaults. Vault numbers typed by users are one-based and
 * are converted to zero-based indexes before being passed on. Opening is chained onto the future
 * from loadVaultForPlayer, so a vault is shown only after its data has loaded, and load failures
 * are reported to the player.
 */
package site.lorrira.cocovaultslt.commands;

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

import site.lorrira.cocovaultslt.Main;
import site.lorrira.cocovaultslt.config.ConfigLoader;
import site.lorrira.cocovaultslt.plugin.CocoVaults;
import site.lorrira.cocovaultslt.storage.StorageManager;

public class CocoCommands implements CommandExecutor, TabCompleter {
    private final Main main;
    private final ConfigLoader configLoader;
    private final CocoVaults cocoVaults;
    private final StorageManager storageManager;

    public CocoCommands(Main main, ConfigLoader configLoader, CocoVaults cocoVaults, StorageManager storageManager) {
        this.main = main;
        this.configLoader = configLoader;
        this.cocoVaults = cocoVaults;
        this.storageManager = storageManager;
    }

    /**
     * Always returns true so Bukkit never prints the command's usage text; every error is reported
     * through a config message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!cmd.getName().equalsIgnoreCase("cocovaults")) return true;

        if (args.length == 0) {
            sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
            return true;
        }

        // Checked after the empty-arguments case, so a console sender with no arguments gets
        // No-Subcmd rather than Only-players. Because of this check, admin subcommands can only be
        // run by players too.
        if (!(sender instanceof Player)) {
            sender.sendMessage(configLoader.getPrefixedMessage("Only-players"));
            return true;
        }

        Player player = (Player) sender;
        UUID playerUUID = player.getUniqueId();

        // Every subcommand, admin ones included, is refused until the caller's own vault data is
        // loaded.
        if (!cocoVaults.areVaultsLoaded(playerUUID)) {
            player.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
            return true;
        }

        // Read before the permission check, but used only by the numeric branch as the upper
        // bound.
        int vaultQuantity = cocoVaults.getPlayerVaultCount(player);

        // Open-Vaults gates all subcommands; admin and icon add their own permission on top of it.
        if (!player.hasPermission(configLoader.getPermission("Open-Vaults"))) {
            player.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return true;
        }

        // Matching ignores case; any word other than admin, gui or icon falls through to the
        // default branch and is parsed as a vault number.
        switch (args[0].toLowerCase()) {
            case "admin":
                if (args.length < 2) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return true;
                }
                handleAdminCommand(sender, args);
                break;

            case "gui":
                // The GUI always opens at page 1 once loading completes; exceptionally catches a
                // failed load or an exception thrown inside the lambda, prints it and tells the
                // player, and returning null ends the chain.
                cocoVaults.loadVaultForPlayer(player).thenRun(() -> {
                    cocoVaults.openVaultGUI(player, 1);
                }).exceptionally(ex -> {
                    ex.printStackTrace();
                    player.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
                    return null;
                });
                break;

            case "icon":
                // icon needs a material and a vault number, e.g. "icon DIAMOND 2", hence at least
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
                    // Converts the one-based number typed by the player to an index: "1" becomes
                    // 0, while "0" becomes -1, which the range check below rejects.
                    vaultNumber = Integer.parseInt(args[0]) - 1;
                } catch (NumberFormatException e) {
                    player.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
                    return true;
                }

                // Valid indexes run from 0 to vaultQuantity-1; with 3 vaults, "3" gives index 2
                // and is accepted, while "4" gives 3 and is rejected.
                if (vaultNumber < 0 || vaultNumber >= vaultQuantity) {
                    player.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
                    return true;
                }

                // The Opened-Vault message is sent only after loading finishes, and before the
                // vault is opened.
                cocoVaults.loadVaultForPlayer(player).thenRun(() -> {
                    player.sendMessage(configLoader.getPrefixedMessage("Opened-Vault"));
                    cocoVaults.openAndRegisterVault(player, vaultNumber);
                }).exceptionally(ex -> {
                    ex.printStackTrace();
                    player.sendMessage(configLoader.getPrefixedMessage("Data-Loading-Error"));
                    return null;
                });
                break;
        }

        return true;
    }

    /**
     * Suggestions depend on argument position: first the subcommand words, then admin actions or
     * material names for icon, then a vault hint. Returning null lets Bukkit fall back to its
     * default completion of online player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("cocovaults")) return null;

        if (args.length == 1) {
            // Prefix match against the lowercased input, so typing "G" suggests gui.
            return Stream.of("admin", "gui", "icon", "import")
                    .filter(cmd -> cmd.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("admin")) {
                return Stream.of("reload", "forceopen", "view", "delete", "import")
                        .filter(subCmd -> subCmd.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
            // Material enum names are upper case, so the typed prefix is uppercased before
            // comparison.
            if (args[0].equalsIgnoreCase("icon")) {
                return Stream.of(Material.values())
                        .map(Enum::name)
                        .filter(material -> material.startsWith(args[1].toUpperCase()))
                        .collect(Collectors.toList());
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("icon")) {
                // Literal hint for the vault-number position; it is not itself a valid argument.
                return Stream.of("<VAULT>").collect(Collectors.toList());
            }
            if (args[0].equalsIgnoreCase("import")) {
                return Stream.of("PlayerVaultsX").collect(Collectors.toList());
            }
        }

        return null;
    }

    /**
     * Admin-Vaults is required on top of Open-Vaults, which onCommand has already checked. args[1]
     * exists because onCommand demands at least two arguments for admin.
     */
    private void handleAdminCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission(configLoader.getPermission("Admin-Vaults"))) {
            sender.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return;
        }

        // forceopen, view and delete each need a player name and a vault number, hence at least
        // four arguments.
        switch (args[1].toLowerCase()) {
            case "reload":
                configLoader.reloadConfig();
                sender.sendMessage(configLoader.getPrefixedMessage("Reloading"));
                break;

            case "forceopen":
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                // getPlayer looks up only online players, so an offline name yields null and
                // No-Player-Found.
                Player targetPlayer = main.getServer().getPlayer(args[2]);
                if (targetPlayer == null) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
                    return;
                }
                int vaultNumber;
                try {
                    vaultNumber = Integer.parseInt(args[3]) - 1;
                } catch (NumberFormatException e) {
                    sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
                    return;
                }
                // Opens the vault for the target player, not for the sender.
                cocoVaults.openAndRegisterVault(targetPlayer, vaultNumber);
                break;

            case "view":
                if (args.length < 4) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Subcmd"));
                    return;
                }
                Player target = main.getServer().getPlayer(args[2]);
                if (target == null) {
                    sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
                    return;
                }
                int viewVaultNumber;
                try {
                    viewVaultNumber = Integer.parseInt(args[3]) - 1;
                } catch (NumberFormatException e) {
                    sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
                    return;
                }
                // The cast holds because onCommand rejects non-player senders before dispatching
                // here; the sender is shown the target's vault.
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
     * %vault% is filled with the number as typed, so the message shows the one-based value the
     * admin entered rather than the index. A false result from deleteVault is reported as
     * No-More-Vaults.
     */
    private void handleDeleteVaultCommand(CommandSender sender, String targetName, String vaultNumberStr) {
        Player target = main.getServer().getPlayer(targetName);
        if (target == null) {
            sender.sendMessage(configLoader.getPrefixedMessage("No-Player-Found"));
            return;
        }
        UUID playerUUID = target.getUniqueId();
        int vaultNumber;
        try {
            vaultNumber = Integer.parseInt(vaultNumberStr) - 1;
        } catch (NumberFormatException e) {
            sender.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
            return;
        }

        boolean success = cocoVaults.deleteVault(playerUUID, vaultNumber);
        if (success) {
            sender.sendMessage(configLoader.getPrefixedMessage("Vault-Deleted").replace("%vault%", vaultNumberStr));
        } else {
            sender.sendMessage(configLoader.getPrefixedMessage("No-More-Vaults"));
        }
    }

    /**
     * Needs the Change-Icons permission; args[1] is the material name and args[2] the one-based
     * vault number.
     */
    private void handleIconCommand(Player player, String[] args) {
        if (!player.hasPermission(configLoader.getPermission("Change-Icons"))) {
            player.sendMessage(configLoader.getPrefixedMessage("No-Perms"));
            return;
        }

        Material iconMaterial = Material.matchMaterial(args[1]);
        // Rejects unknown names and materials that cannot exist as items, so the ItemStack below
        // is built only from item materials.
        if (iconMaterial == null || !iconMaterial.isItem()) {
            player.sendMessage(configLoader.getPrefixedMessage("Invalid-Material"));
            return;
        }

        String vaultNumberStr = args[2];
        int vaultNumber;
        try {
            vaultNumber = Integer.parseInt(vaultNumberStr) - 1;
        } catch (NumberFormatException e) {
            player.sendMessage(configLoader.getPrefixedMessage("Invalid-Vault"));
            return;
        }

        // A new single-item stack of the chosen material becomes the icon, passed to setVaultIcon
        // with the zero-based index.
        ItemStack iconItem = new ItemStack(iconMaterial);
        cocoVaults.setVaultIcon(player, vaultNumber, iconItem);
    }
}
