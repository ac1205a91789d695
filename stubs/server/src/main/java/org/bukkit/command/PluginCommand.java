// Stand-in for the Bukkit API (not served by any registry): a command declared in a plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, String permission, String permissionMessage,
                         Plugin owner) {
        super(name, aliases, usage, permission, permissionMessage);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public TabCompleter getTabCompleter() { return completer; }

    /**
     * Checks the plugin.yml permission, then runs the executor (the plug-in itself when none is set).
     * A false result sends the usage text, if any.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (getPermission() != null && !getPermission().isEmpty() && !sender.hasPermission(getPermission())) {
            String message = getPermissionMessage();
            sender.sendMessage(message != null ? message : "You do not have permission to perform this command.");
            return true;
        }
        CommandExecutor target = executor != null ? executor
                : owner instanceof CommandExecutor ? (CommandExecutor) owner : null;
        boolean handled = target != null && target.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    /** The completer's list (the plug-in itself when none is set); null means online player names. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter target = completer != null ? completer
                : owner instanceof TabCompleter ? (TabCompleter) owner : null;
        return target == null ? null : target.onTabComplete(sender, this, alias, args);
    }
}
