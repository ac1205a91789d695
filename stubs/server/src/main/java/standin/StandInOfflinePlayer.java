// Stand-in host (not a Bukkit class): a player looked up by name or UUID who is not online.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;

    public StandInOfflinePlayer(StandInServer server, String name, UUID id, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.playedBefore = playedBefore;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public boolean isOnline() { return getPlayer() != null; }

    @Override
    public Player getPlayer() { return server.getPlayer(id); }

    @Override
    public boolean isOp() {
        // An offline player gives false here; Bukkit reads the server's op list for offline
        // players too.
        Player player = getPlayer();
        return player != null && player.isOp();
    }
}
