/*
 * Checks the plugin's guard rails: the answer each denied or malformed command gets, how the vault
 * quantity is taken from permissions, and how storage treats emptied, unreadable or still-open
 * vaults. The storage cases run across reloads, force-opens and restarts. Each test starts a
 * server in its own folder and drives it only through console lines.
 */
package site.lorrira.cocovaults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The gates, counts and storage rules the jobs rest on. */
class RulesTest extends ServerTestBase {

    @Test
    void commandGatesAnswerWithTheirMessages() {
        start();
        // Bob may not open vaults at all, and Ann holds two quantity permissions, 2 and 5.
        run("join Steve " + PLAYER, "join Bob cocovaults.quantity.3", "join Ann cocovaults.open cocovaults.quantity.2 cocovaults.quantity.5");
        has(run("cmd console cocovaults"), "[console] ", "Missing or unknown subcommand.");
        // Admin subcommands are refused for the console sender as well.
        has(run("cmd console cocovaults admin reload"), "[console] ", "Only players can use this command.");
        has(run("cmd Bob cocovaults 1"), "[Bob] ", "You do not have permission.");
        has(run("cmd Steve cocovaults abc"), "That is not a valid vault number.");
        // With a quantity of 3 only vaults 1 to 3 open, so 0 and 4 are both refused.
        has(run("cmd Steve cocovaults 0"), "You do not have that vault.");
        has(run("cmd Steve cocovaults 4"), "You do not have that vault.");
        // icon without a vault number counts as an incomplete command.
        has(run("cmd Steve cocovaults icon DIAMOND"), "Missing or unknown subcommand.");
        // Steve lacks cocovaults.icon, so even a complete icon command is refused.
        has(run("cmd Steve cocovaults icon DIAMOND 1"), "You do not have permission.");
        has(run("cmd Steve cocovaults admin reload"), "You do not have permission.");
        // The highest quantity permission counts, not their sum.
        has(run("cmd Ann cocovaults 5"), "[Ann] opened: Vault 5");
        // Vault 6 fails: the sum of 2 and 5 would be 7, but only the highest value, 5, counts.
        has(run("cmd Ann cocovaults 6"), "You do not have that vault.");
    }

    @Test
    void adminCommandsCheckTheTargetAndTheNumber() {
        start();
        run("join Steve " + PLAYER, "join Alex cocovaults.admin " + PLAYER);
        has(run("cmd Alex cocovaults admin"), "Missing or unknown subcommand.");
        // A target who never joined is reported as not found.
        has(run("cmd Alex cocovaults admin view Nobody 1"), "Player not found.");
        has(run("cmd Alex cocovaults admin forceopen Steve x"), "That is not a valid vault number.");
        // The target's own quantity limits admin commands too, and Steve has 3 vaults.
        has(run("cmd Alex cocovaults admin view Steve 4"), "You do not have that vault.");
        has(run("cmd Alex cocovaults admin delete Steve 4"), "You do not have that vault.");
    }

    @Test
    void anEmptiedVaultIsStoredEmptyAndKeepsItsIcon() {
        start();
        String join = "join Steve cocovaults.icon " + PLAYER;
        run(join, "cmd Steve cocovaults icon DIAMOND 1");
        store("Steve", 1, 0, "DIRT 4");
        assertNotNull(vaultFile("Steve").getString("vaults.0.inventory"));
        // Clicking slot 0 picks the dirt back up, so the vault is empty when it closes.
        run("cmd Steve cocovaults 1", "click Steve 0", "close Steve");
        // An emptied vault loses its inventory key but keeps its icon entry.
        assertNull(vaultFile("Steve").getString("vaults.0.inventory"));
        assertNotNull(vaultFile("Steve").getString("vaults.0.icon"));
        start();
        lacks(run(join, "cmd Steve cocovaults 1", "show Steve"), "DIRT");
        // After a restart the vault is still empty, and its icon still shows in the list.
        has(run("cmd Steve cocovaults gui", "show Steve"), "  0: DIAMOND x1 name=§6Vault 1");
    }

    @Test
    void aStoredVaultThatFailsToLoadIsNotErasedBySaves() throws Exception {
        start();
        run("join Steve " + PLAYER, "quit Steve");
        // Steve is the only player who has joined, so the first file in vaults is his; it is
        // replaced with an inventory value the plugin cannot load as a vault.
        Files.writeString(data("vaults").listFiles()[0].toPath(), "vaults:\n  0:\n    inventory: AAAA\n");
        run("join Steve " + PLAYER, "cmd Steve cocovaults 1", "close Steve", "quit Steve");
        // Opening, closing and quitting must leave the unreadable value on disk untouched.
        assertEquals("AAAA", vaultFile("Steve").getString("vaults.0.inventory"));
    }

    @Test
    void anOpenVaultIsSavedAfterAForceOpenLoadsTheVaultsOverIt() {
        start();
        run("join Steve " + PLAYER, "join Alex cocovaults.admin " + PLAYER, "cmd Steve cocovaults 2", "cursor Steve GOLD_INGOT 2", "click Steve 3");
        // The force-open of vault 3 loads Steve's vaults again while vault 2 is still open with
        // unsaved gold.
        run("cmd Alex cocovaults admin forceopen Steve 3", "close Steve");
        // The gold placed before the force-open must still be in vault 2.
        has(run("cmd Steve cocovaults 2", "show Steve"), "  3: GOLD_INGOT x2");
    }

    @Test
    void anOpenVaultIsKeptInMemoryAcrossAReloadAndSavedOnDisable() {
        start();
        run("join Steve " + PLAYER, "join Alex cocovaults.admin " + PLAYER, "cmd Steve cocovaults 2", "cursor Steve GOLD_INGOT 2", "click Steve 3");
        // The reload happens while vault 2 is open, and the emerald is added after the reload.
        run("cmd Alex cocovaults admin reload", "cursor Steve EMERALD 1", "click Steve 4");
        start();
        // Both items are there after the restart, so the open vault was kept in memory through the
        // reload and saved when the server stopped.
        has(run("join Steve " + PLAYER, "cmd Steve cocovaults 2", "show Steve"), "  3: GOLD_INGOT x2", "  4: EMERALD x1");
    }

    @Test
    void aClosedVaultIsLeftAloneByTheInactivityCheck() {
        start();
        run("join Steve " + PLAYER, "cmd Steve cocovaults 1", "close Steve", "cmd Steve cocovaults gui");
        // Only the list GUI is open, so neither the inactivity message nor a close of the list may
        // appear.
        lacks(run("sleep 11"), "closed due to inactivity", "closed: Vaults");
    }
}
