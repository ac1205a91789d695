/*
 * Runs each job of the lite plugin end to end by feeding console lines to a server in a per-test
 * folder. Each test checks the console answers, the files under the plugin's data folder and what
 * remains after a restart. Beyond the base plugin's jobs it covers switching storage between YAML
 * and JSON, vaults given on top of the permission count, importing PlayerVaultsX data and a timed
 * warning about YAML storage. Most commands use cv, the shorter form of cocovaults.
 */
package site.lorrira.cocovaultslite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

import standin.StandInServer;

/** One test per job of JOBS.md's L column, driven through console lines. */
class LiteJobsTest extends LiteServerTest {

    @Test
    void j1StartWritesDefaultsAndDisableSavesOpenVaults() {
        String boot = start();
        // The boot output must name the config and plugin versions and report the failed update
        // check.
        assertTrue(boot.contains("Config Version: 1.2.2") && boot.contains("Plugin Version: 1.2.2"), boot);
        assertTrue(boot.contains("Could not check for updates"), boot);
        assertTrue(data("Settings.yml").isFile() && data("OldConfig").isDirectory() && data("Error").isDirectory());
        // A bare command with no subcommand is answered as incomplete.
        assertTrue(c("cmd console cocovaults").contains("Missing or incomplete subcommand."));
        c(STEVE, "cmd Steve cv 1", "cursor Steve DIAMOND 3", "click Steve 4");
        // There are diamonds in vault 1, but because the vault is still open no YAML file exists
        // yet.
        assertFalse(vaultFile("Steve", "yml").exists());
        server.stop();
        // Stopping the server saves the open vault, so the file now has an inventory entry.
        assertTrue(read(vaultFile("Steve", "yml")).contains("inventory"));
    }

    @Test
    void j2OutdatedSettingsAreBackedUpAndMigrated() throws IOException {
        data("").mkdirs();
        Files.writeString(data("Settings.yml").toPath(), "Config-Version: '1.0'\nMessages:\n  Prefix: '[Old] '\n");
        start();
        File[] backups = data("OldConfig").listFiles();
        // Exactly one backup is made; it is named ErrorConfig_ plus fourteen digits and keeps the
        // old version text.
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("ErrorConfig_\\d{14}\\.yml"));
        assertTrue(read(backups[0]).contains("1.0"));
        String migrated = read(data("Settings.yml"));
        // The rewritten file carries the current version keys.
        assertTrue(migrated.contains("Config-Version: 1.2.2") && migrated.contains("Plugin-Version: 1.2.2"), migrated);
        // The old prefix survives the migration and is placed in front of console answers.
        assertTrue(c("cmd console cv").contains("[Old] Missing or incomplete subcommand."));
    }

    @Test
    void j2SettingsWithoutAConfigVersionAreMigratedToo() throws IOException {
        data("").mkdirs();
        Files.writeString(data("Settings.yml").toPath(), "Messages:\n  Prefix: '[Old] '\n");
        start();
        // A file without Config-Version is backed up and migrated in the same way.
        assertEquals(1, data("OldConfig").listFiles().length);
        assertTrue(read(data("Settings.yml")).contains("Config-Version: 1.2.2"));
        assertTrue(c(STEVE, "cmd Steve cv 1").contains("[Steve] opened: Vault 1"));
    }

    @Test
    void j3OpenVaultWithinPermissionCount() {
        start();
        String out = c(STEVE, "cmd Steve cv 2");
        // Vault 2 is within Steve's count, so it is announced and opened.
        assertTrue(out.contains("Opening vault 2.") && out.contains("[Steve] opened: Vault 2"), out);
    }

    @Test
    void j4ContentsSavedOnCloseAndKeptAfterRejoinAndRestart() {
        start();
        String out = c(STEVE, "cmd Steve cv 1", "cursor Steve DIAMOND 3", "click Steve 4", "close Steve");
        // Closing a vault saves it and tells the player so.
        assertTrue(out.contains("Vault saved."), out);
        assertTrue(read(vaultFile("Steve", "yml")).contains("inventory"));
        // The gold put into vault 2 must still be there after quitting and joining again, with no
        // restart in between.
        c("cmd Steve cv 2", "cursor Steve GOLD_INGOT", "click Steve 0", "quit Steve", STEVE, "cmd Steve cv 2");
        assertTrue(c("show Steve").contains("0: GOLD_INGOT x1"));
        restart();
        c(STEVE, "cmd Steve cv 1");
        // After the restart, vault 1 still has the three diamonds in slot 4.
        assertTrue(c("show Steve").contains("4: DIAMOND x3"));
    }

    @Test
    void j5VaultListPagesOpensVaultsAndKeepsItsItems() {
        // The decoration becomes gray panes and the next-page item becomes TNT, which the page
        // checks below look for.
        settings("Decoration: BLACK_STAINED_GLASS_PANE", "Decoration: GRAY_STAINED_GLASS_PANE");
        settings("Next-Page-Item: ARROW", "Next-Page-Item: TNT");
        start();
        // Fifty vaults give two pages, and clicking the decoration in slot 50 must change nothing.
        c("join Steve cocovaults.open cocovaults.quantity.50", "cmd Steve cv gui", "click Steve 50");
        String page1 = c("show Steve");
        // Page 1 holds vaults 1 to 45 in slots 0 to 44 with a lore line, gray panes along the
        // bottom row and TNT as the next-page item in 53.
        assertTrue(page1.contains("view: Vaults - Page 1") && page1.contains("0: CHEST x1 name=Vault 1 lore=Click to open")
                && page1.contains("44: CHEST x1 name=Vault 45") && page1.contains("45: GRAY_STAINED_GLASS_PANE")
                && page1.contains("50: GRAY_STAINED_GLASS_PANE") && page1.contains("53: TNT x1 name=Next Page"), page1);
        c("click Steve 53");
        String page2 = c("show Steve");
        // Page 2 holds vaults 46 to 50 in slots 0 to 4 and panes from slot 5 on; the unchanged
        // ARROW is the previous-page item in 45, and there is no next page at 53.
        assertTrue(page2.contains("view: Vaults - Page 2") && page2.contains("4: CHEST x1 name=Vault 50")
                && page2.contains("5: GRAY_STAINED_GLASS_PANE") && page2.contains("45: ARROW x1 name=Previous Page")
                && !page2.contains("53: TNT"), page2);
        c("click Steve 45");
        assertTrue(c("show Steve").contains("view: Vaults - Page 1"));
        // Slot 2 on page 1 opens vault 3.
        c("click Steve 2");
        assertTrue(c("show Steve").contains("view: Vault 3"));
    }

    @Test
    void j6IconIsShownAndKeptAfterRestart() {
        start();
        // The material name is accepted in lower case; Steve has the icon permission and two
        // vaults in this test.
        assertTrue(c("join Steve cocovaults.open cocovaults.icon cocovaults.quantity.2", "cmd Steve cv icon diamond 2")
                .contains("Vault icon changed."));
        restart();
        c(STEVE, "cmd Steve cv gui");
        String gui = c("show Steve");
        // After the restart, vault 1 keeps the CHEST default while vault 2 shows the saved DIAMOND
        // icon.
        assertTrue(gui.contains("0: CHEST x1 name=Vault 1") && gui.contains("1: DIAMOND x1 name=Vault 2"), gui);
    }

    @Test
    void j7BlacklistedItemsStayOut() {
        start();
        c(STEVE, "cmd Steve cv 1", "cursor Steve BEDROCK");
        // BEDROCK on the cursor is refused both by a click and by a drag.
        assertTrue(c("click Steve 0").contains("That item cannot be stored in a vault."));
        assertTrue(c("drag Steve 1 BEDROCK").contains("That item cannot be stored in a vault."));
        // From the player's own slots (54 on): a shift-click, and number key 1 over slot 3.
        c("click Steve 54");
        assertTrue(c("click Steve 54 shift").contains("That item cannot be stored in a vault."));
        assertTrue(c("key Steve 3 0").contains("That item cannot be stored in a vault."));
        // Five DIRT dragged into slot 2 must be allowed.
        c("drag Steve 2 DIRT 5");
        String view = c("show Steve");
        // DIRT is in the vault, and no BEDROCK got in by any route.
        assertTrue(view.contains("2: DIRT x5") && !view.contains("BEDROCK"), view);
    }

    @Test
    void j8IdleVaultIsClosed() {
        start();
        c(STEVE, "cmd Steve cv 1");
        String out = c("sleep 11");
        // After eleven idle seconds the vault closes with the inactivity message.
        assertTrue(out.contains("closed due to inactivity") && out.contains("[Steve] closed: Vault 1"), out);
    }

    @Test
    void j9AdminViewChangesAreSavedToOwner() {
        start();
        c(STEVE, "join Admin cocovaults.admin", "cmd Steve cv 1", "cursor Steve DIAMOND 2", "click Steve 0", "close Steve",
                "cmd Admin cv admin view Steve 1");
        // The admin's view is titled with the owner's name and shows the two diamonds Steve saved.
        assertTrue(c("show Admin").contains("view: Vault 1 - Steve\n  0: DIAMOND x2"));
        // The admin picks up the diamonds from slot 0 and puts four emeralds into slot 5.
        c("click Admin 0", "cursor Admin EMERALD 4", "click Admin 5");
        String out = c("close Admin");
        // Closing the view saves to the owner, and both Steve and the admin are told.
        assertTrue(out.contains("[Steve] [CocoVaults] Vault saved.") && out.contains("[Admin] [CocoVaults] Vault saved."), out);
        restart();
        c(STEVE, "cmd Steve cv 1");
        String view = c("show Steve");
        // After the restart the owner's vault holds the emeralds and no diamonds.
        assertTrue(view.contains("5: EMERALD x4") && !view.contains("DIAMOND"), view);
    }

    @Test
    void j10AdminForceOpen() {
        start();
        // The console may use forceopen, and the vault opens for Steve.
        assertTrue(c(STEVE, "cmd console cv admin forceopen Steve 2").contains("[Steve] opened: Vault 2"));
    }

    @Test
    void j11AdminDeleteEmptiesVaultForGood() {
        start();
        // Steve's vault 1 holds a diamond, he is given one extra vault, and vault 1 is open when
        // the delete runs.
        c(STEVE, "cmd Steve cv 1", "cursor Steve DIAMOND", "click Steve 0", "close Steve",
                "cmd console cv admin give Steve 1", "cmd Steve cv 1");
        String out = c("cmd console cv admin delete Steve 1");
        // The delete reports the given-vault count as 0, closes Steve's open vault with a reason
        // and raises no exception.
        assertTrue(out.contains("Vault 1 deleted.") && out.contains("Additional vaults now: 0.")
                && out.contains("[Steve] closed: Vault 1") && out.contains("closed because it was deleted")
                && !out.contains("Exception"), out);
        // The stored inventory is gone from disk at once.
        assertFalse(read(vaultFile("Steve", "yml")).contains("inventory"));
        c("cmd Steve cv 1");
        assertFalse(c("show Steve").contains("DIAMOND"));
        restart();
        c(STEVE, "cmd Steve cv 1");
        // The vault stays empty after reopening and after a restart.
        assertFalse(c("show Steve").contains("DIAMOND"));
    }

    @Test
    void j12ReloadRereadsSettingsAndSwitchesStorage() {
        start();
        c(STEVE, "cmd Steve cv 1", "cursor Steve DIAMOND", "click Steve 0", "close Steve");
        // The opening message is changed to Now opening %vault%. before the reload.
        settings("Opening vault %vault%.", "Now opening %vault%.");
        assertTrue(c("cmd console cv admin reload").contains("Configuration reloaded."));
        String out = c("cmd Steve cv 1", "show Steve", "close Steve");
        // The reload picks up the new message, and the stored diamond is still shown.
        assertTrue(out.contains("Now opening 1.") && out.contains("0: DIAMOND x1"), out);
        settings("Mode: YAML", "Mode: JSON");
        // Setting Mode to JSON and reloading moves the plugin onto JSONStorageManager.
        assertTrue(c("cmd console cv admin reload").contains("switched to JSONStorageManager"));
        c("cmd Steve cv 1", "cursor Steve GOLD_INGOT", "click Steve 0", "close Steve");
        // Saves made after the switch go to a .json file.
        assertTrue(read(vaultFile("Steve", "json")).contains("inventory"));
    }

    @Test
    void j13TabCompletion() {
        start();
        c(STEVE);
        // Completions are compared whole, including their order and the trailing newline.
        assertEquals("[tab] admin, gui, icon\n", c("tab Steve cv "));
        assertEquals("[tab] reload, forceopen, view, delete, give, import, removegived\n", c("tab Steve cv admin "));
        // Material matching ignores case, so diam gives exactly these three DIAMOND names in this
        // order.
        assertEquals("[tab] DIAMOND, DIAMOND_SWORD, DIAMOND_BLOCK\n", c("tab Steve cv icon diam"));
        assertEquals("[tab] Steve\n", c("tab Steve cv admin view "));
        // After the target, give hints an amount while delete hints a vault number.
        assertEquals("[tab] <AMOUNT>\n", c("tab Steve cv admin give Steve "));
        assertEquals("[tab] <VAULT>\n", c("tab Steve cv admin delete Steve "));
        // The import source completes from its typed prefix.
        assertEquals("[tab] PlayerVaultsX\n", c("tab Steve cv admin import pl"));
    }

    @Test
    void j14StorageModePicksJsonOrDisables() {
        settings("Mode: YAML", "Mode: JSON");
        // With Mode set to JSON, the boot output names the storage mode.
        assertTrue(start().contains("Storage mode: JSON"));
        c(STEVE, "cmd Steve cv 1", "cursor Steve DIAMOND", "click Steve 0", "close Steve");
        assertTrue(read(vaultFile("Steve", "json")).contains("inventory"));
        // A JSON file is written and no YAML file appears.
        assertFalse(vaultFile("Steve", "yml").exists());
        restart();
        c(STEVE, "cmd Steve cv 1");
        // The diamond is read back from JSON after a restart.
        assertTrue(c("show Steve").contains("0: DIAMOND x1"));
        server.stop();
        settings("Mode: JSON", "Mode: SQL");
        // An unsupported mode is reported at boot, after which the plugin's command is unknown to
        // the server.
        assertTrue(start().contains("Storage mode not supported: SQL"));
        assertTrue(c(STEVE, "cmd Steve cv 1").contains("[Steve] Unknown command: cv"));
    }

    @Test
    void j15GivenVaultsAddToPermissionCount() {
        start();
        c(STEVE);
        // Two given vaults are written to AdditionalVaults.json under Steve's offline UUID.
        assertTrue(c("cmd console cv admin give Steve 2").contains("Gave 2 vaults to Steve."));
        assertTrue(read(data("AdditionalVaults.json")).contains("\"" + StandInServer.offlineUuid("Steve") + "\": 2"));
        // Steve's permission count is 2, since vault 3 is refused for him in the rules tests, so
        // vault 4 opens only with the two given vaults: 2 + 2 = 4.
        assertTrue(c("cmd Steve cv 4", "close Steve").contains("[Steve] opened: Vault 4"));
        assertTrue(c("cmd console cv admin removegived Steve 1").contains("Removed 1 vaults from Steve."));
        // After removing one, the count is 2 + 1 = 3, so vault 4 is refused.
        assertTrue(c("cmd Steve cv 4").contains("You do not have that vault."));
        restart();
        // The reduced count survives a restart, and vault 3 still opens.
        assertTrue(c(STEVE, "cmd Steve cv 3").contains("[Steve] opened: Vault 3"));
    }

    @Test
    void j15AnEmptyOrBrokenAdditionalVaultsFileStillLoads() throws IOException {
        data("").mkdirs();
        // An empty file and a truncated JSON object are each tried in turn.
        for (String broken : new String[] {"", "{\"Users\": {"}) {
            Files.writeString(data("AdditionalVaults.json").toPath(), broken);
            // Each start reports the load error but keeps working, so Steve's permission vaults
            // still open.
            assertTrue(start().contains("Error loading AdditionalVaults.json"));
            assertTrue(c(STEVE, "cmd Steve cv 2").contains("[Steve] opened: Vault 2"));
            // The server is stopped so that the next broken content is read by a fresh start.
            server.stop();
        }
    }

    @Test
    void j16ImportPlayerVaultsX() throws IOException {
        // The import reads vault files from PlayerVaults/newvaults, named by the player's offline
        // UUID.
        File pvx = new File(dir, "plugins/PlayerVaults/newvaults/" + StandInServer.offlineUuid("Alex") + ".yml");
        pvx.getParentFile().mkdirs();
        // Alex gets vault1 holding diamonds and vault3 holding emeralds.
        Files.writeString(pvx.toPath(), "vault1: " + pvxVault(Material.DIAMOND) + "\nvault3: " + pvxVault(Material.EMERALD) + "\n");
        start();
        String alex = "join Alex cocovaults.open cocovaults.quantity.3";
        c(alex);
        // The first import command only asks for confirmation, and the second one runs it and
        // counts two vaults from one player.
        assertTrue(c("cmd console cv admin import playervaultsx").contains("Run the command again to confirm"));
        assertTrue(c("cmd console cv admin import playervaultsx").contains("Conversion complete: 2 vaults from 1 players."));
        // Alex was online during the import: the save at stop keeps what was imported.
        restart();
        c(alex, "cmd Alex cv 3");
        // The imported vault 3 shows the emeralds in slot 1 after the restart.
        assertTrue(c("show Alex").contains("1: EMERALD x2"));
    }

    /** A vault in the PlayerVaultsX stand-in's format: slot 1 holds two of the material. */
    private static String pvxVault(Material material) throws IOException {
        // Writes the int 2 and then two objects, null followed by the stack, and encodes the bytes
        // as Base64 text for the YAML value.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(2);
            out.writeObject(null);
            out.writeObject(new ItemStack(material, 2));
        }
        return new String(Base64Coder.encode(bytes.toByteArray()));
    }

    @Test
    void j17YamlWarningTimerAndCountRefresh() {
        start();
        // 36000 ticks is thirty minutes at twenty ticks a second; the warning must reach an op and
        // a holder of CocoVaults.Admin, written in a different case, but not Steve.
        String out = c("join Op op", "join Mod CocoVaults.Admin", STEVE, "ticks 36000");
        assertTrue(out.contains("[Op] Deprecated YAML Storage") && out.contains("[Mod] Deprecated YAML Storage")
                && !out.contains("[Steve] Deprecated") && !out.contains("Exception"), out);
        settings("Mode: YAML", "Mode: JSON");
        c("cmd console cv admin reload");
        // Once storage is JSON, the timer sends no YAML warning.
        assertFalse(c("ticks 36000").contains("Deprecated YAML Storage"));
    }
}
