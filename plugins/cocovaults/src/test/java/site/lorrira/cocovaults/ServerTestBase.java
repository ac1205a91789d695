/*
 * Gives every test a fresh server in a JUnit temporary folder and loads the plugin from
 * target/classes into it. Helpers feed console lines, locate data files and check output text.
 * start() may be called again within a test to restart on the same folder, and stop() also runs
 * after each test.
 */
package site.lorrira.cocovaults;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs CocoVaults from target/classes in a stand-in server kept in a temporary folder. */
abstract class ServerTestBase {

    /**
     * Permissions for an ordinary player: opening vaults and a quantity of three.
     */
    static final String PLAYER = "cocovaults.open cocovaults.quantity.3";

    @TempDir
    File dir;
    StandInServer server;

    /** Starts (or restarts) the server on the same folder and returns what loading printed. */
    String start() {
        // The old server is stopped first, so its data is on disk before the new server loads the
        // same folder.
        stop();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        server = new StandInServer(dir, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
        // Only the output printed during loading is returned here; later output comes back from
        // run.
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /**
     * The output of every line is joined in order, so one has() call can check the answers to
     * several steps.
     */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.console(line));
        return out.toString();
    }

    File data(String name) {
        return new File(dir, "plugins/CocoVaults/" + name);
    }

    YamlConfiguration vaultFile(String player) {
        // Builds the name-based UUID that Bukkit uses for offline players from OfflinePlayer: plus
        // the name; this UUID names the player's vault file.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
        // A missing file loads as an empty configuration, so getString gives null instead of
        // failing, which the null checks in the tests rely on.
        return YamlConfiguration.loadConfiguration(data("vaults/" + uuid + ".yml"));
    }

    /** Opens the player's vault, puts the item in the slot and closes it. */
    void store(String player, int vault, int slot, String item) {
        run("cmd " + player + " cocovaults " + vault, "cursor " + player + " " + item, "click " + player + " " + slot, "close " + player);
    }

    static void has(String out, String... parts) {
        // The failure message is built only when an assertion fails, and it shows the whole
        // output.
        for (String part : parts) assertTrue(out.contains(part), () -> "missing <" + part + "> in:\n" + out);
    }

    static void lacks(String out, String... parts) {
        for (String part : parts) assertTrue(!out.contains(part), () -> "unexpected <" + part + "> in:\n" + out);
    }
}
