/*
 * Checks the lite plugin's refusals and storage edge cases. It covers the answer each malformed or
 * denied command gets, how given-vault amounts are checked, and how storage treats emptied,
 * unreadable or still-open vaults through force-opens, reloads and restarts. assertAnswer sends
 * one console line and fails with that line and its output when the expected text is missing.
 */
package site.lorrira.cocovaultslite;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The rules and error answers the L jobs rest on. */
class LiteRulesTest extends LiteServerTest {

    private void assertAnswer(String line, String expected) {
        String out = c(line);
        assertTrue(out.contains(expected), line + " -> " + out);
    }

    @Test
    void openVaultErrors() {
        start();
        // Bob has a quantity but no permission to open vaults.
        c(STEVE, "join Bob cocovaults.quantity.2");
        assertAnswer("cmd console cv", "Missing or incomplete subcommand.");
        // Opening a vault or the list needs a player sender.
        assertAnswer("cmd console cv 1", "Only players can use this command.");
        assertAnswer("cmd console cv gui", "Only players can use this command.");
        assertAnswer("cmd Steve cv abc", "That is not a valid vault number.");
        assertAnswer("cmd Steve cv 0", "You do not have that vault.");
        // Steve's count is 2, so vault 3 is out of range just like vault 0.
        assertAnswer("cmd Steve cv 3", "You do not have that vault.");
        assertAnswer("cmd Bob cv 1", "You do not have permission to do that.");
        // A reload to an unknown storage mode drops the loaded vaults.
        settings("Mode: YAML", "Mode: SQL");
        // An unknown storage mode makes the reload fail with this message.
        assertAnswer("cmd console cv admin reload", "Invalid storage mode in Settings.yml.");
        // After the failed reload Steve's vaults are not loaded, so opening one answers with a
        // retry message.
        assertAnswer("cmd Steve cv 1", "Your vaults are not loaded, try again later.");
    }

    @Test
    void adminErrors() {
        start();
        c(STEVE, "join Admin cocovaults.admin");
        assertAnswer("cmd Steve cv admin reload", "You do not have permission to do that.");
        assertAnswer("cmd Admin cv admin", "Missing or incomplete subcommand.");
        // view with a target but no vault number is incomplete.
        assertAnswer("cmd Admin cv admin view Steve", "Missing or incomplete subcommand.");
        // An unknown admin word gets a different answer from a missing one.
        assertAnswer("cmd Admin cv admin foo", "Unknown subcommand.");
        assertAnswer("cmd Admin cv admin view Nobody 1", "Player not found.");
        assertAnswer("cmd Admin cv admin forceopen Nobody 1", "Player not found.");
        // view, forceopen and delete all report an unknown target.
        assertAnswer("cmd Admin cv admin delete Nobody 1", "Player not found.");
        assertAnswer("cmd Admin cv admin forceopen Steve x", "That is not a valid vault number.");
        assertAnswer("cmd Admin cv admin view Steve 3", "You do not have that vault.");
        assertAnswer("cmd Admin cv admin delete Steve 3", "You do not have that vault.");
        // The console is refused for view.
        assertAnswer("cmd console cv admin view Steve 1", "Only players can use this command.");
        // Holding cocovaults.admin is not enough to run import.
        assertAnswer("cmd Admin cv admin import playervaultsx", "You do not have permission to do that.");
        // import without a plugin name is incomplete.
        assertAnswer("cmd console cv admin import", "Missing or incomplete subcommand.");
    }

    @Test
    void forceOpenPastTheCountIsNotAnnouncedAsOpening() {
        start();
        String out = c(STEVE, "cmd console cv admin forceopen Steve 3");
        // A force-open past the target's count is refused, and the opening message is not sent.
        assertTrue(out.contains("You do not have that vault.") && !out.contains("Opening vault"), out);
    }

    @Test
    void giveAndRemoveCounts() {
        start();
        // Steve's count becomes 2 + 2 = 4.
        c(STEVE, "cmd console cv admin give Steve 2");
        assertAnswer("cmd console cv admin give Nobody 1", "Player not found.");
        // Zero and non-numbers are rejected for give.
        assertAnswer("cmd console cv admin give Steve 0", "The amount to give must be a positive number.");
        assertAnswer("cmd console cv admin give Steve x", "The amount to give must be a positive number.");
        // Negative numbers and non-numbers are rejected for removegived.
        assertAnswer("cmd console cv admin removegived Steve -1", "The amount to remove must be a positive number.");
        assertAnswer("cmd console cv admin removegived Steve x", "The amount to remove must be a positive number.");
        // Removing more than the 2 given vaults is refused, and the answer names both numbers.
        assertAnswer("cmd console cv admin removegived Steve 3", "Only 2 given vaults, cannot remove 3.");
        // None of the rejected commands changed the count, so vault 4 still opens.
        assertTrue(c("cmd Steve cv 4").contains("[Steve] opened: Vault 4"));
    }

    @Test
    void iconErrors() {
        start();
        // Steve may set icons on his two vaults, and Bob has no icon permission.
        c("join Steve cocovaults.open cocovaults.icon cocovaults.quantity.2", "join Bob cocovaults.quantity.2");
        // An unknown material is reported as not existing.
        assertAnswer("cmd Steve cv icon nothing 1", "That material does not exist.");
        assertAnswer("cmd Steve cv icon diamond x", "That is not a valid vault number.");
        String out = c("cmd Steve cv icon diamond 3");
        // Vault 3 is past Steve's count, so the icon is not changed.
        assertTrue(out.contains("You do not have that vault.") && !out.contains("Vault icon changed."), out);
        assertAnswer("cmd Steve cv icon diamond", "Missing or incomplete subcommand.");
        assertAnswer("cmd Bob cv icon diamond 1", "You do not have permission to do that.");
    }

    @Test
    void emptiedVaultWithDefaultIconLeavesStorage() {
        start();
        c(STEVE, "cmd Steve cv 1", "cursor Steve DIAMOND", "click Steve 0", "close Steve");
        assertTrue(read(vaultFile("Steve", "yml")).contains("inventory"));
        c("cmd Steve cv 1", "click Steve 0", "close Steve");
        // With the default icon, emptying the vault removes its inventory from the file.
        assertFalse(read(vaultFile("Steve", "yml")).contains("inventory"));
    }

    @Test
    void yamlVaultThatCannotBeReadIsNotWrittenOver() throws IOException {
        data("vaults").mkdirs();
        // Before the first start, the file is written with a quoted key '0' for vault 1 whose
        // inventory the plugin cannot load.
        Files.writeString(vaultFile("Steve", "yml").toPath(), "vaults:\n  '0':\n    inventory: AAAA\n");
        start();
        c(STEVE, "cmd Steve cv 1", "close Steve");
        // Opening and closing the vault must leave that value in the file.
        assertTrue(read(vaultFile("Steve", "yml")).contains("AAAA"));
    }

    @Test
    void jsonVaultThatCannotBeReadLeavesTheOthersLoadedAndStored() throws IOException {
        settings("Mode: YAML", "Mode: JSON");
        start();
        c(STEVE, "cmd Steve cv 2", "cursor Steve DIAMOND", "click Steve 0", "close Steve", "quit Steve");
        File file = vaultFile("Steve", "json");
        // Adds an entry under key 0, which is vault 1, whose value is not a vault, ahead of the
        // stored vault 2.
        Files.writeString(file.toPath(), read(file).replace("\"vaults\": {", "\"vaults\": {\"0\": \"oops\","));
        c(STEVE, "cmd Steve cv 1", "close Steve", "cmd Steve cv 2");
        // Vault 1 failing to load does not stop vault 2 from loading its diamond.
        assertAnswer("show Steve", "0: DIAMOND x1");
        // Saving after the failure keeps the bad entry on disk.
        assertTrue(read(file).contains("oops"));
    }

    @Test
    void openVaultIsSavedAfterAForceOpenLoadsTheVaultsOverIt() {
        start();
        c(STEVE, "join Admin cocovaults.admin", "cmd Steve cv 2", "cursor Steve GOLD_INGOT 2", "click Steve 3");
        // Force-opening vault 1 reloads Steve's vaults while vault 2 is open with gold, and
        // closing afterwards must still save that gold.
        c("cmd Admin cv admin forceopen Steve 1", "close Steve", "cmd Steve cv 2");
        assertAnswer("show Steve", "  3: GOLD_INGOT x2");
    }

    @Test
    void openVaultIsKeptInMemoryAcrossAReloadAndSavedOnDisable() {
        start();
        c(STEVE, "cmd Steve cv 2", "cursor Steve GOLD_INGOT 2", "click Steve 3");
        // The emerald goes into the vault that stayed open through the reload.
        c("cmd console cv admin reload", "cursor Steve EMERALD 1", "click Steve 4");
        restart();
        String out = c(STEVE, "cmd Steve cv 2", "show Steve");
        // Both items survive the restart.
        assertTrue(out.contains("  3: GOLD_INGOT x2") && out.contains("  4: EMERALD x1"), out);
    }

    @Test
    void importNeedsConfirmationAndKnownPlugin() {
        start();
        assertAnswer("cmd console cv admin import axvaults", "Run the command again to confirm the import.");
        String out = c("cmd console cv admin import axvaults");
        // The second run confirms and starts the import, then reports that the plugin cannot be
        // imported.
        assertTrue(out.contains("Conversion started.") && out.contains("That plugin cannot be imported."), out);
        // Confirming axvaults does not count as confirmation for playervaultsx.
        assertAnswer("cmd console cv admin import playervaultsx", "Run the command again to confirm the import.");
    }
}
