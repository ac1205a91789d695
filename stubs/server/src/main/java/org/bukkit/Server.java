// Stand-in for the Bukkit API (not served by any registry): the server the plug-ins talk to.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    Logger getLogger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    /** Exact name (case ignored) first, else the online player whose name starts with it. */
    Player getPlayer(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    Inventory createInventory(InventoryHolder holder, int size, String title);

    File getWorldContainer();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
