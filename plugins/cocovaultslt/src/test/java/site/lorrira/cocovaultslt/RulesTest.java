/*
 * These tests check the refusals and edge cases that JobsTest relies on, using the same ServerCase
 * server. Each test creates players with join lines that grant chosen permissions, runs commands,
 * and looks for exact message text in the combined output. says asserts that every given text
 * occurs and prints the whole output on failure, so one call can check several messages from a
 * chain of lines. Some tests write the vault file or Settings.yml directly to reach the load-error
 * and missing-key paths.
 */
package site.lorrira.cocovaultslt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The rules and error paths the jobs rest on. */
class RulesTest extends ServerCase {

    private void says(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), text + " in:\n" + out);
    }

    @Test
    void commandRefusals() {
        says(c("cmd console cocovaults 1"), "[console] §6[CocoVaults]§r §cOnly players can use this command.");
        // Bob has a quantity but lacks cocovaults.open, so even vault 1 is refused.
        says(c("join Bob cocovaults.quantity.2", "cmd Bob cocovaults 1"), "[Bob] §6[CocoVaults]§r §cYou do not have permission.");
        c(PLAYER);
        says(c("cmd Steve cocovaults abc"), "That is not a valid vault number.");
        // Steve has vaults 1 and 2, so 0 and 3 are both out of range.
        says(c("cmd Steve cocovaults 0", "cmd Steve cocovaults 3"), "You do not have that vault.");
        // A refused number opens nothing.
        assertFalse(c("cmd Steve cocovaults 3").contains("opened:"));
        says(c("cmd Steve cocovaults admin reload"), "You do not have permission.");
        // The icon command needs both a material and a number; with only a material it is treated
        // as an unknown subcommand.
        says(c("cmd Steve cocovaults icon DIAMOND"), "Missing or unknown subcommand.");
        says(c("cmd Steve cocovaults icon DIAMOND x"), "That is not a valid vault number.");
        says(c("cmd Steve cocovaults icon DIAMOND 3"), "You do not have that vault.");
        // Bob2 can open vaults but lacks cocovaults.icon.
        says(c("join Bob2 cocovaults.open cocovaults.quantity.1", "cmd Bob2 cocovaults icon DIAMOND 1"),
                "[Bob2] §6[CocoVaults]§r §cYou do not have permission.");
    }

    @Test
    void adminRefusals() {
        c(PLAYER, ADMIN);
        says(c("cmd Alex cocovaults admin"), "[Alex] §6[CocoVaults]§r §cMissing or unknown subcommand.");
        says(c("cmd Alex cocovaults admin what"), "Missing or unknown subcommand.");
        says(c("cmd Alex cocovaults admin view Steve"), "Missing or unknown subcommand.");
        // Each of these admin subcommands looks up the player first and then checks the number.
        for (String sub : new String[] {"view", "forceopen", "delete"}) {
            says(c("cmd Alex cocovaults admin " + sub + " Nobody 1"), "Player not found.");
            says(c("cmd Alex cocovaults admin " + sub + " Steve x"), "That is not a valid vault number.");
        }
        // An admin is still limited to the owner's quantity: Steve's vault 3 does not exist for
        // view or delete.
        says(c("cmd Alex cocovaults admin view Steve 3", "cmd Alex cocovaults admin delete Steve 3"),
                "You do not have that vault.");
        assertFalse(c("cmd Alex cocovaults admin view Steve 3").contains("opened:"));
    }

    @Test
    void highestQuantityPermissionCounts() {
        // Eve holds both quantity.1 and quantity.3; the higher one, 3, is what counts.
        c("join Eve cocovaults.open cocovaults.quantity.1 cocovaults.quantity.3");
        assertTrue(c("cmd Eve cocovaults 3").contains("[Eve] opened: Vault 3"));
        says(c("cmd Eve cocovaults 4"), "You do not have that vault.");
        // With open but no quantity permission, not even vault 1 is available.
        says(c("join Bob cocovaults.open", "cmd Bob cocovaults 1"), "You do not have that vault.");
        String out = c("cmd Eve cocovaults gui", "show Eve");
        // Three vaults fit on one page: slot 2 is vault 3, slot 3 is already filler, and no arrows
        // appear.
        says(out, "2: CHEST x1 name=§6Vault 3", "3: GLASS_PANE");
        assertFalse(out.contains("ARROW"), out);
    }

    @Test
    void unreadableVaultFileGivesDataLoadingError() throws Exception {
        vaultFile("Steve").getParentFile().mkdirs();
        // The file holds an inventory value that the plug-in cannot load as a vault.
        Files.writeString(vaultFile("Steve").toPath(), "vaults:\n  '0':\n    inventory: bm90IGEgdmF1bHQ=\n");
        // The failed load is reported to Steve as soon as he joins.
        says(c(PLAYER), "[Steve] §6[CocoVaults]§r §cYour vaults are still loading or could not be loaded, try again.");
        says(c("cmd Steve cocovaults 1"), "Your vaults are still loading or could not be loaded");
        assertFalse(c("cmd Steve cocovaults 1").contains("opened:"));
    }

    @Test
    void emptiedVaultLeavesStorageAndActivityKeepsItOpen() throws Exception {
        storeDiamonds();
        assertTrue(read(vaultFile("Steve")).contains("inventory"));
        // Clicking slot 0 with an empty cursor takes the diamonds out, and closing the now empty
        // vault removes its inventory entry from the file.
        c("cmd Steve cocovaults 1", "click Steve 0", "close Steve");
        assertFalse(read(vaultFile("Steve")).contains("inventory"));
        // The click between the two sleeps counts as activity and resets the idle timer, so vault
        // 2 stays open across a total of 12.
        String out = c("cmd Steve cocovaults 2", "sleep 6", "cursor Steve STONE", "click Steve 0", "sleep 6");
        assertFalse(out.contains("closed: Vault 2"), out);
    }

    @Test
    void openVaultIsSavedAfterAForceOpenLoadsTheVaultsOverIt() {
        c(PLAYER, ADMIN, "cmd Steve cocovaults 2", "cursor Steve GOLD_INGOT 2", "click Steve 3");
        // Force-opening vault 1 reloads Steve's vaults while vault 2 is still open with the gold
        // in it.
        c("cmd Alex cocovaults admin forceopen Steve 1", "close Steve");
        // The gold put in before the force-open is still in slot 3.
        says(c("cmd Steve cocovaults 2", "show Steve"), "  3: GOLD_INGOT x2");
    }

    @Test
    void missingMessageKeyIsNamed() throws Exception {
        // The regex removes the two-space-indented Reloading line under Messages.
        Files.writeString(data("Settings.yml").toPath(),
                read(data("Settings.yml")).replaceAll("  Reloading: .*\n", ""));
        // A reload then names the missing key in both of these messages.
        says(c(ADMIN, "cmd Alex cocovaults admin reload"), "No Key found: Reloading", "The key Reloading was not found");
    }
}
