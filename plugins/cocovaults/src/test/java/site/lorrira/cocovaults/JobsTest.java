/*
 * Drives each documented job of the plugin end to end through console lines on a server kept in a
 * per-test folder. Each test checks what the console prints, what lands in Settings.yml and the
 * per-player vault files, and what survives a restart. A second start() in a test reuses the same
 * folder, so data written before it is read back on the next load. Vault number n is stored under
 * key vaults.(n-1), so vault 2 is checked at vaults.1.
 */
package site.lorrira.cocovaults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** One test per job of CocoVaults 1.2 (J1-J13 of JOBS.md). */
class JobsTest extends ServerTestBase {

    @Test
    void j1StartWritesSettingsAndBannerAndDisableSavesOpenVaults() {
        // The boot output must show the version lines and the failed update check, and the three
        // data paths must exist right after loading.
        String out = start();
        assertTrue(data("Settings.yml").isFile() && data("OldConfig").isDirectory() && data("Error").isDirectory());
        has(out, "Config Version: 1.2", "Plugin Version: 1.2", "Update Check Failed", "Plugin loaded in");
        // Steve puts five diamonds into slot 0 of vault 1 but leaves the vault open, so nothing is
        // written yet.
        run("join Steve " + PLAYER, "cmd Steve cocovaults 1", "cursor Steve DIAMOND 5", "click Steve 0");
        assertNull(vaultFile("Steve").getString("vaults.0.inventory"));
        // stop() shuts the server down, and the still-open vault must be written to disk at that
        // point.
        stop();
        assertNotNull(vaultFile("Steve").getString("vaults.0.inventory"));
    }

    @Test
    void j2OutdatedSettingsAreBackedUpAndMigrated() throws Exception {
        data("").mkdirs();
        // An old Config-Version together with a custom prefix forces the migration path.
        Files.writeString(data("Settings.yml").toPath(), "Config-Version: '1.0'\nMessages:\n  Prefix: '[Old] '\n");
        start();
        // The backup must be named ErrorConfig_ plus fourteen digits and .yml, and exactly one
        // such file may exist.
        File[] backups = data("OldConfig").listFiles((d, name) -> name.matches("ErrorConfig_\\d{14}\\.yml"));
        assertEquals(1, backups.length);
        has(Files.readString(backups[0].toPath()), "'1.0'", "[Old]");
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(data("Settings.yml"));
        assertEquals("1.2", settings.getString("Config-Version"));
        assertEquals("1.2", settings.getString("Plugin-Version"));
        // Migration keeps the user's prefix, raises both version keys and fills missing keys such
        // as Open-Vaults with their defaults.
        assertEquals("[Old] ", settings.getString("Messages.Prefix"));
        assertEquals("cocovaults.open", settings.getString("Plugin-Permissions.Open-Vaults"));
        // The migrated prefix appears in answers; vault 9 is past Steve's quantity of 3.
        has(run("join Steve " + PLAYER, "cmd Steve cocovaults 9"), "[Old] ", "You do not have that vault.");
    }

    @Test
    void j2SettingsWithoutAConfigVersionAreMigratedToo() throws Exception {
        data("").mkdirs();
        // A file with no Config-Version key at all must still count as outdated and produce one
        // backup.
        Files.writeString(data("Settings.yml").toPath(), "Messages:\n  Prefix: '[Old] '\n");
        start();
        assertEquals(1, data("OldConfig").listFiles().length);
        assertEquals("1.2", YamlConfiguration.loadConfiguration(data("Settings.yml")).getString("Config-Version"));
        has(run("join Steve " + PLAYER, "cmd Steve cocovaults 1"), "[Steve] opened: Vault 1");
    }

    @Test
    void j3PlayerOpensAVaultWithinTheirQuantity() {
        start();
        // PLAYER grants three vaults, so vault 3 is the highest that opens.
        String out = run("join Steve " + PLAYER, "cmd Steve cocovaults 3");
        has(out, "Opening vault 3.", "[Steve] opened: Vault 3");
    }

    @Test
    void j4ContentsAreSavedOnCloseAndComeBackAfterRejoinAndRestart() {
        start();
        run("join Steve " + PLAYER);
        // The save happens on close, so the file holds vaults.1 for vault 2 as soon as store
        // returns.
        store("Steve", 2, 4, "DIAMOND 5");
        assertNotNull(vaultFile("Steve").getString("vaults.1.inventory"));
        // Quitting and rejoining must show the item again without any restart.
        has(run("quit Steve", "join Steve " + PLAYER, "cmd Steve cocovaults 2", "show Steve"), "  4: DIAMOND x5");
        // This second start() restarts on the same folder, so the item has to come back from disk.
        start();
        has(run("join Steve " + PLAYER, "cmd Steve cocovaults 2", "show Steve"), "  4: DIAMOND x5");
    }

    @Test
    void j5ListGuiPagesAndOpensVaultsAndKeepsItsItems() {
        start();
        // Fifty vaults need two pages of 45 vault slots each.
        run("join Steve cocovaults.open cocovaults.quantity.50");
        String page1 = run("cmd Steve cocovaults gui", "show Steve");
        // Page 1 holds vaults 1 to 45 in slots 0 to 44, and the bottom row 45 to 53 is filled with
        // panes, with the next-page arrow in 53.
        has(page1, "opened: Vaults - Page 1", "  0: CHEST x1 name=§6Vault 1", "  44: CHEST x1 name=§6Vault 45",
                "  45: GLASS_PANE x1 name= ", "  53: ARROW x1 name=§eNext Page");
        String page2 = run("click Steve 53", "show Steve");
        // Page 2 holds vaults 46 to 50 in slots 0 to 4 and then panes; the previous arrow sits in
        // 45, and slot 53 is a pane because there is no page 3.
        has(page2, "opened: Vaults - Page 2", "  4: CHEST x1 name=§6Vault 50", "  5: GLASS_PANE",
                "  45: ARROW x1 name=§ePrevious Page", "  53: GLASS_PANE");
        has(run("click Steve 45"), "opened: Vaults - Page 1");
        // Clicking a pane with DIRT on the cursor must neither drop the dirt into the list nor
        // move the pane.
        String kept = run("cursor Steve DIRT", "click Steve 47", "show Steve");
        has(kept, "  47: GLASS_PANE x1 name= ");
        lacks(kept, "DIRT");
        // On page 1, slot 2 maps to vault 3, and the list closes before the vault opens.
        has(run("click Steve 2"), "closed: Vaults - Page 1", "opened: Vault 3");
    }

    @Test
    void j6IconIsShownInTheGuiAndKeptAfterRestart() {
        start();
        String perms = "join Steve cocovaults.icon " + PLAYER;
        // The icon command takes the material first, then the vault number.
        has(run(perms, "cmd Steve cocovaults icon DIAMOND 2"), "Vault icon changed.");
        has(run("cmd Steve cocovaults icon NO_SUCH_THING 2"), "That is not a valid material.");
        // Vault 2 sits in slot 1 of the list and shows the chosen material.
        has(run("cmd Steve cocovaults gui", "show Steve"), "  1: DIAMOND x1 name=§6Vault 2");
        start();
        // After the restart the icon is read back from storage, while vault 1 keeps the CHEST
        // default.
        has(run(perms, "cmd Steve cocovaults gui", "show Steve"), "  0: CHEST", "  1: DIAMOND x1 name=§6Vault 2");
    }

    @Test
    void j7BlacklistedItemsCannotBeClickedOrDraggedIntoAVault() {
        start();
        run("join Steve " + PLAYER, "cmd Steve cocovaults 1");
        // BEDROCK on the cursor is refused both by a click and by a drag.
        has(run("cursor Steve BEDROCK", "click Steve 0"), "That item cannot be stored in a vault.");
        has(run("drag Steve 1 BEDROCK"), "That item cannot be stored in a vault.");
        // From the player's own slots (54 on): a shift-click, and number key 1 over slot 3.
        run("click Steve 54");
        has(run("click Steve 54 shift"), "That item cannot be stored in a vault.");
        has(run("key Steve 3 0"), "That item cannot be stored in a vault.");
        // A drag of three DIRT into slot 2 must go through, which shows that only blacklisted
        // items are blocked.
        run("drag Steve 2 DIRT 3");
        String view = run("show Steve");
        has(view, "  2: DIRT x3");
        // No BEDROCK may have reached a vault slot by any of the routes tried above.
        lacks(view, "BEDROCK");
    }

    @Test
    void j8IdleVaultIsClosedAfterTenSeconds() {
        start();
        run("join Steve " + PLAYER, "cmd Steve cocovaults 1");
        // Eleven seconds passes the ten-second idle limit, so the vault is closed and the player
        // is told why.
        has(run("sleep 11"), "[Steve] closed: Vault 1", "Your vault was closed due to inactivity.");
    }

    @Test
    void j9AdminViewsACopyAndChangesAreSavedToTheOwner() {
        start();
        run("join Steve " + PLAYER, "join Alex cocovaults.admin " + PLAYER);
        store("Steve", 1, 0, "DIAMOND 5");
        // Alex opens a copy titled with the owner's name that shows Steve's stored diamonds.
        has(run("cmd Alex cocovaults admin view Steve 1", "show Alex"), "[Alex] opened: Vault 1 - Steve", "  0: DIAMOND x5");
        // Closing the admin view is the step that writes Alex's change back to Steve's vault.
        run("cursor Alex GOLD_INGOT 2", "click Alex 3", "close Alex");
        // Steve sees both his own diamonds and the gold that Alex added.
        has(run("cmd Steve cocovaults 1", "show Steve"), "[Steve] opened: Vault 1", "  0: DIAMOND x5", "  3: GOLD_INGOT x2");
        run("close Steve", "quit Steve", "quit Alex");
        start();
        // The restart shows the admin's change was saved to disk and not only kept in memory.
        has(run("join Steve " + PLAYER, "cmd Steve cocovaults 1", "show Steve"), "  3: GOLD_INGOT x2");
    }

    @Test
    void j10AdminForceOpensAVaultForItsOwner() {
        start();
        run("join Steve " + PLAYER, "join Alex cocovaults.admin " + PLAYER);
        // The vault opens for Steve, the target, and not for Alex, who ran the command.
        has(run("cmd Alex cocovaults admin forceopen Steve 2"), "[Steve] opened: Vault 2");
    }

    @Test
    void j11AdminDeleteEmptiesTheVaultForGood() {
        start();
        run("join Steve " + PLAYER, "join Alex cocovaults.admin " + PLAYER);
        store("Steve", 1, 0, "DIAMOND 5");
        has(run("cmd Alex cocovaults admin delete Steve 1"), "[Alex] ", "Vault 1 deleted.");
        // Deleting removes the stored inventory key from Steve's file at once.
        assertNull(vaultFile("Steve").getString("vaults.0.inventory"));
        lacks(run("cmd Steve cocovaults 1", "show Steve"), "DIAMOND");
        start();
        // After a restart the deleted vault is still empty.
        lacks(run("join Steve " + PLAYER, "cmd Steve cocovaults 1", "show Steve"), "DIAMOND");
    }

    @Test
    void j12AdminReloadRereadsSettingsAndReloadsVaults() throws Exception {
        start();
        run("join Steve " + PLAYER, "join Alex cocovaults.admin " + PLAYER);
        store("Steve", 1, 0, "DIAMOND 5");
        File settings = data("Settings.yml");
        // Rewrites a message in the live settings file while the server is running.
        Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("Opening vault", "Here is vault"));
        has(run("cmd Alex cocovaults admin reload"), "[Alex] ", "Settings and storage reloaded.");
        // The new message text shows that reload reread the file, and the diamonds show that the
        // vaults were reloaded rather than lost.
        has(run("cmd Steve cocovaults 1", "show Steve"), "Here is vault 1.", "  0: DIAMOND x5");
    }

    @Test
    void j13TabCompletesWordsMaterialsAndHints() {
        start();
        run("join Steve " + PLAYER);
        // Top-level completion lists the subcommand words.
        has(run("tab Steve cocovaults "), "[tab] admin, gui, icon");
        has(run("tab Steve cocovaults admin re"), "[tab] reload");
        has(run("tab Steve cocovaults icon DIAMOND_"), "DIAMOND_SWORD");
        // Materials are filtered by the typed prefix, so no GOLD names appear.
        lacks(run("tab Steve cocovaults icon DIAMOND_"), "GOLD");
        // After a material and a space, the hint for the vault number is offered.
        has(run("tab Steve cocovaults icon DIAMOND "), "[tab] <VAULT>");
        // Online player names are offered as the admin target.
        has(run("tab Steve cocovaults admin view "), "[tab] Steve");
    }
}
