// Stand-in for the Bukkit API (not served by any registry): an online player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    @Override
    boolean isOp();

    /** Runs a command line (without the slash) as this player; false if no such command. */
    boolean performCommand(String command);
}
