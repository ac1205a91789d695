// Stand-in for the Bukkit API (not served by any registry): a named command with aliases.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;
    private final String permission;
    private final String permissionMessage;

    protected Command(String name, List<String> aliases, String usage, String permission, String permissionMessage) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
        this.usage = usage == null ? "" : usage;
        this.permission = permission;
        this.permissionMessage = permissionMessage;
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public String getUsage() { return usage; }

    public String getPermission() { return permission; }

    public String getPermissionMessage() { return permissionMessage; }

    /** True when the label is the name or one of the aliases (case ignored). */
    public boolean matches(String label) {
        if (name.equalsIgnoreCase(label)) {
            return true;
        }
        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
