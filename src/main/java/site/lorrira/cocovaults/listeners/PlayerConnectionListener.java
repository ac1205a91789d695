/*
 * Loads a player's vaults when they join and saves them when they quit. Both run off the main
 * thread through CocoVaults, which logs a failed load and tells the player. On quit the player's
 * cache and last-activity time are dropped, since the inactivity check only looks at online
 * players.
 */
package site.lorrira.cocovaults.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import site.lorrira.cocovaults.Main;
import site.lorrira.cocovaults.plugin.CocoVaults;

public class PlayerConnectionListener implements Listener {

    private final Main main;
    private final CocoVaults cocoVaults;

    public PlayerConnectionListener(Main main, CocoVaults cocoVaults) {
        this.main = main;
        this.cocoVaults = cocoVaults;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        cocoVaults.loadVaultForPlayer(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        cocoVaults.savePlayerVaultsOnDisconnect(player);
        cocoVaults.clearCache(player.getUniqueId());
        main.playerLastActivity.remove(player.getUniqueId());
    }
}
