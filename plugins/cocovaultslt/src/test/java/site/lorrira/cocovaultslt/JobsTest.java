/*
 * Each test starts with a plug-in already enabled on a fresh folder by ServerCase's @BeforeEach
 * start, then feeds console lines through c and checks the printed text, the files under
 * plugins/CocoVaults, or both. Checks that data persists rely on stop, start or restart between
 * steps, which load the plug-in again on the same folder, so players must join again afterwards.
 * PLAYER gives Steve open, icon and quantity.2, so only vaults 1 and 2 are his; ADMIN gives Alex
 * the admin permission with one vault.
 */
package site.lorrira.cocovaultslt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** One test per T job of shared/JOBS.md, driven by console lines. */
class JobsTest extends ServerCase {

    @Test
    void j1StartWritesSettingsShowsBannerAndDisableSaves() throws Exception {
        // These exist before the test body runs because the plug-in was enabled in the @BeforeEach
        // start.
        assertTrue(data("Settings.yml").isFile());
        assertTrue(data("OldConfig").isDirectory() && data("Error").isDirectory());
        // startLog holds everything printed since the server was created, so the banner lines
        // written while enabling are checked here rather than in any output from c.
        String start = startLog();
        assertTrue(start.contains("Config Version: 1.1"), start);
        assertTrue(start.contains("Plugin Version: 1.1.3"), start);
        assertTrue(start.contains("Update Check Failed"), start);
        // ServerCase.c returns raw text, so the prefix and message keep their § colour codes in
        // the expected string.
        assertTrue(c("cmd console cocovaults").contains("[console] §6[CocoVaults]§r §cMissing or unknown subcommand."));
        // A vault left open is saved by onDisable.
        c(PLAYER, "cmd Steve cocovaults 2", "cursor Steve GOLD_INGOT 3", "click Steve 4");
        // Steve's vault 2 is still open here, so the file has its contents only if disabling the
        // plug-in saved it; read gives an empty string when no file exists.
        stop();
        assertTrue(read(vaultFile("Steve")).contains("inventory"));
        // The new server has no players, so PLAYER has to join again before the vault can be
        // opened.
        start();
        assertTrue(c(PLAYER, "cmd Steve cocovaults 2", "show Steve").contains("4: GOLD_INGOT x3"));
    }

    @Test
    void j2OldConfigIsArchivedAndMigrated() throws Exception {
        stop();
        // Written while stopped, so the next enable finds version 1.0 with a custom prefix and
        // nothing else.
        Files.writeString(data("Settings.yml").toPath(), "Config-Version: '1.0'\nMessages:\n  Prefix: '<red>OLD '\n");
        start();
        // Exactly one archived copy must exist, named ErrorConfig_ followed by fourteen digits and
        // ending in .yml.
        File[] old = data("OldConfig").listFiles((d, n) -> n.matches("ErrorConfig_\\d{14}\\.yml"));
        assertEquals(1, old.length);
        assertTrue(read(old[0]).contains("OLD"));
        YamlConfiguration now = YamlConfiguration.loadConfiguration(data("Settings.yml"));
        assertEquals("1.1", now.getString("Config-Version"));
        assertEquals("1.1.3", now.getString("Plugin-Version"));
        // Migration keeps the old prefix value while filling in the keys the old file lacked, as
        // the next line checks.
        assertEquals("<red>OLD ", now.getString("Messages.Prefix"));
        assertTrue(now.contains("Messages.Reloading") && now.contains("GUIs.Player-Vault"));
        // The kept prefix "<red>OLD " is shown as §cOLD ahead of the §a message.
        assertTrue(c(ADMIN, "cmd Alex cocovaults admin reload").contains("§cOLD §aReloading settings."));
    }

    @Test
    void j3OpenVaultWithinQuantity() {
        String out = c(PLAYER, "cmd Steve cocovaults 2");
        assertTrue(out.contains("[Steve] opened: Vault 2"), out);
        assertTrue(out.contains("Opening vault."), out);
    }

    @Test
    void j4ContentsKeptOnCloseRejoinAndRestart() throws Exception {
        // storeDiamonds returns the output of all its lines, so the close that saves vault 1
        // appears in it.
        assertTrue(storeDiamonds().contains("Vault saved."));
        assertTrue(read(vaultFile("Steve")).contains("inventory"));
        assertTrue(c("cmd Steve cocovaults 1", "show Steve").contains("0: DIAMOND x5"));
        // Quitting and joining again makes the contents come back through the saved file rather
        // than the open inventory.
        c("close Steve", "quit Steve");
        assertTrue(c(PLAYER, "cmd Steve cocovaults 1", "show Steve").contains("0: DIAMOND x5"));
        // Saved on quit: an item put in and the player leaves with the vault open.
        c("cursor Steve EMERALD 2", "click Steve 1", "quit Steve");
        restart();
        String out = c(PLAYER, "cmd Steve cocovaults 1", "show Steve");
        assertTrue(out.contains("0: DIAMOND x5") && out.contains("1: EMERALD x2"), out);
    }

    @Test
    void j5ListGuiPagesOpensVaultsAndKeepsItsItems() {
        // With 50 vaults, page 1 shows vaults 1 to 45 in slots 0 to 44, and the bottom row holds
        // filler panes plus a Next arrow in slot 53 but no arrow in slot 45.
        String out = c("join Steve cocovaults.open cocovaults.quantity.50", "cmd Steve cocovaults gui", "show Steve");
        assertTrue(out.contains("opened: Vaults - Page 1"), out);
        assertTrue(out.contains("0: CHEST x1 name=§6Vault 1") && out.contains("44: CHEST x1 name=§6Vault 45"), out);
        assertTrue(out.contains("50: GLASS_PANE") && out.contains("53: ARROW x1 name=§eNext Page"), out);
        assertFalse(out.contains(" 45: ARROW"), out);
        // Page 2 holds the five remaining vaults in slots 0 to 4 (slot 4 is vault 50), leaves slot
        // 5 empty, and swaps in a Previous arrow at 45 with no Next arrow.
        out = c("click Steve 53", "show Steve");
        assertTrue(out.contains("opened: Vaults - Page 2"), out);
        assertTrue(out.contains("4: CHEST x1 name=§6Vault 50") && out.contains("45: ARROW x1 name=§ePrevious Page"), out);
        assertFalse(out.contains(" 5: CHEST") || out.contains("53: ARROW"), out);
        // Nothing can be taken out, on either page.
        out = c("click Steve 20", "click Steve 30 shift", "show Steve");
        // A plain click and a shift-click on filler both leave the panes where they were.
        assertTrue(out.contains("20: GLASS_PANE") && out.contains("30: GLASS_PANE"), out);
        assertTrue(c("click Steve 45").contains("opened: Vaults - Page 1"));
        assertTrue(c("click Steve 49", "show Steve").contains("49: GLASS_PANE"));
        // Slot index plus one gives the vault number, so slot 2 opens vault 3.
        assertTrue(c("click Steve 2").contains("[Steve] opened: Vault 3"));
    }

    @Test
    void j6IconShownInGuiAndKeptAfterRestart() {
        storeDiamonds();
        assertTrue(c("cmd Steve cocovaults icon DIAMOND 1").contains("Vault icon changed."));
        assertTrue(c("cmd Steve cocovaults gui", "show Steve").contains("0: DIAMOND x1 name=§6Vault 1"));
        // An unknown material name is refused with its own message.
        assertTrue(c("cmd Steve cocovaults icon NOT_A_THING 1").contains("That is not a valid material."));
        restart();
        String out = c(PLAYER, "cmd Steve cocovaults gui", "show Steve");
        // After the restart vault 1 keeps its diamond icon while vault 2 still shows the default
        // chest.
        assertTrue(out.contains("0: DIAMOND x1 name=§6Vault 1") && out.contains("1: CHEST"), out);
    }

    @Test
    void j7BlacklistedItemsStayOut() {
        // The last three put BEDROCK in the player's own slot 54, then shift-click it and press
        // number key 1 over slot 3.
        String out = c(PLAYER, "cmd Steve cocovaults 1", "cursor Steve BEDROCK", "click Steve 0",
                "drag Steve 1 BARRIER", "click Steve 54", "click Steve 54 shift", "key Steve 3 0", "show Steve");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of times the message occurs: one each for the cursor click, the drag, the shift-click
        // and the number key.
        assertEquals(4, out.split("That item cannot be stored in a vault.", -1).length - 1, out);
        assertFalse(out.contains("BEDROCK x") || out.contains("BARRIER x"), out);
        // An item that is not blacklisted still lands when dragged into the same slot.
        assertTrue(c("drag Steve 1 STONE", "show Steve").contains("1: STONE x1"));
    }

    @Test
    void j8IdleVaultIsClosed() {
        // Nothing happens during the sleep, so the vault is closed for inactivity; in RulesTest
        // two sleeps of 6 with a click between keep a vault open.
        String out = c(PLAYER, "cmd Steve cocovaults 1", "sleep 11");
        assertTrue(out.contains("[Steve] closed: Vault 1"), out);
        assertTrue(out.contains("Your vault was closed due to inactivity."), out);
    }

    @Test
    void j9AdminViewChangesAreSavedToOwner() {
        storeDiamonds();
        String out = c(ADMIN, "cmd Alex cocovaults admin view Steve 1", "show Alex");
        // The admin's copy has its own title naming the owner and shows the owner's saved items.
        assertTrue(out.contains("[Alex] opened: Vault 1 - Steve") && out.contains("0: DIAMOND x5"), out);
        // Alex picks up the diamonds from slot 0, puts 7 stone in slot 8 and closes; the save
        // message goes to Steve as the owner.
        out = c("click Alex 0", "cursor Alex STONE 7", "click Alex 8", "close Alex");
        assertTrue(out.contains("[Steve] §6[CocoVaults]§r §aVault saved."), out);
        out = c("cmd Steve cocovaults 1", "show Steve");
        // Steve's own vault now holds the copy's contents, and the diamonds are gone.
        assertTrue(out.contains("8: STONE x7") && !out.contains("DIAMOND"), out);
    }

    @Test
    void j10AdminForceopen() {
        // Force-open opens the vault on Steve's screen, not on Alex's.
        assertTrue(c(PLAYER, ADMIN, "cmd Alex cocovaults admin forceopen Steve 2").contains("[Steve] opened: Vault 2"));
    }

    @Test
    void j11AdminDeleteEmptiesForGood() throws Exception {
        storeDiamonds();
        assertTrue(c(ADMIN, "cmd Alex cocovaults admin delete Steve 1").contains("[Alex] §6[CocoVaults]§r §aVault 1 deleted."));
        assertFalse(c("cmd Steve cocovaults 1", "show Steve").contains("DIAMOND"));
        // Closing Steve's reopened empty vault saves it before the restart.
        c("close Steve");
        restart();
        assertFalse(c(PLAYER, "cmd Steve cocovaults 1", "show Steve").contains("DIAMOND"));
        // read returns an empty string for a missing file, so this also passes when the file is
        // gone.
        assertFalse(read(vaultFile("Steve")).contains("inventory"));
    }

    @Test
    void j12AdminReloadRereadsSettings() throws Exception {
        // The file is changed while the server runs, so only the reload can pick up the new text.
        Files.writeString(data("Settings.yml").toPath(),
                read(data("Settings.yml")).replace("Reloading settings.", "Settings reread."));
        assertTrue(c(ADMIN, "cmd Alex cocovaults admin reload").contains("Settings reread."));
    }

    @Test
    void j13TabCompletion() {
        c(PLAYER);
        assertTrue(c("tab Steve cocovaults ").contains("[tab] admin, gui, icon, import"));
        // c appends a newline after each line's output, so matching "gui" followed by a newline
        // proves no other completion follows it.
        assertTrue(c("tab Steve cocovaults g").contains("[tab] gui\n"));
        assertTrue(c("tab Steve cocovaults admin ").contains("[tab] reload, forceopen, view, delete, import"));
        // A lower-case prefix still matches upper-case material names, and only these two are
        // offered.
        assertTrue(c("tab Steve cocovaults icon diamond_").contains("[tab] DIAMOND_SWORD, DIAMOND_BLOCK\n"));
        // Once a material is given, the next argument is shown as a <VAULT> placeholder.
        assertTrue(c("tab Steve cocovaults icon DIAMOND ").contains("[tab] <VAULT>"));
    }
}
