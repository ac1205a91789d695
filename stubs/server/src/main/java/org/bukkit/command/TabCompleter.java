// Stand-in for the Bukkit API (not served by any registry): suggests a plug-in command's next word.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** A null result means "online player names". */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
