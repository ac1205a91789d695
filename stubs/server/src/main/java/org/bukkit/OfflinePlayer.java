// Stand-in for the Bukkit API (not served by any registry): a player known by name/UUID, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    boolean isOp();
}
