/*
 * Starts loading a player's vaults when they join and saving them when they quit, both through
 * CocoVaults.
 */
package site.lorrira.cocovaultslt.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import site.lorrira.cocovaultslt.Main;
import site.lorrira.cocovaultslt.plugin.CocoVaults;

public class PlayerConnectionListener implements Listener {

    private final Main main;
    private final CocoVaults cocoVaults;

    public PlayerConnectionListener(Main main, CocoVaults cocoVaults) {
        this.main = main;
        this.cocoVaults = cocoVaults;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // exceptionally prints a failed load's stack trace and returns null, so the failure goes
        // no further; the handler does not wait on the result.
        cocoVaults.loadVaultForPlayer(event.getPlayer()).exceptionally(ex -> {
            ex.printStackTrace();
            return null;
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The save gets the same handling, so a failure is only printed.
        cocoVaults.savePlayerVaultsOnDisconnect(event.getPlayer()).exceptionally(ex -> {
            ex.printStackTrace();
            return null;
        });
    }
}
