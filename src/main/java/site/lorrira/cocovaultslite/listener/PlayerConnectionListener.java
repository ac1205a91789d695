/*
 * Keeps CocoVaults in step with connections: on join it computes and stores the player's vault
 * count before starting the vault load, and on quit it starts saving the player's vaults.
 */
package site.lorrira.cocovaultslite.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import site.lorrira.cocovaultslite.Main;
import site.lorrira.cocovaultslite.plugin.CocoVaults;

/**
 * CocoVaults - Listener class for managing monitored player connection events
 */
public class PlayerConnectionListener implements Listener {

    private final Main main;
    private final CocoVaults cocoVaults;

    public PlayerConnectionListener(Main main, CocoVaults cocoVaults) {
        this.main = main;
        this.cocoVaults = cocoVaults;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        int vaultCount = cocoVaults.calculatePlayerVaultCount(player);

        cocoVaults.setPlayerVaultCount(player.getUniqueId(), vaultCount);

        // Both futures end in exceptionally, which prints the stack trace and returns null, so a
        // failed load or save is reported and not rethrown.
        cocoVaults.loadVaultForPlayer(player).exceptionally(ex -> {
            ex.printStackTrace();

            return null;
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cocoVaults.savePlayerVaultsOnDisconnect(event.getPlayer()).exceptionally(ex -> {
            ex.printStackTrace();

            return null;
        });
    }

}
