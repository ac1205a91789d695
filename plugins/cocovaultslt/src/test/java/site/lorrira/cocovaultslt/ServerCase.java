package site.lorrira.cocovaultslt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plug-in from target/classes in a stand-in server on a fresh server folder. */
abstract class ServerCase {

    static final String PLAYER = "join Steve cocovaults.open cocovaults.icon cocovaults.quantity.2";
    static final String ADMIN = "join Alex cocovaults.open cocovaults.admin cocovaults.quantity.1";

    @TempDir
    File dir;
    StandInServer server;
    ByteArrayOutputStream log;

    @BeforeEach
    void start() {
        log = new ByteArrayOutputStream();
        server = new StandInServer(dir, new PrintStream(log, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    void restart() {
        stop();
        start();
    }

    /** Runs the lines in order and returns all they printed. */
    String c(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.console(line)).append('\n');
        return out.toString();
    }

    /** What the server printed since it was started (load and onEnable included). */
    String startLog() {
        return log.toString(StandardCharsets.UTF_8);
    }

    File data(String path) {
        return new File(dir, "plugins/CocoVaults/" + path);
    }

    String read(File file) throws IOException {
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    File vaultFile(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return data("vaults/" + uuid + ".yml");
    }

    /** Steve joins, puts 5 diamonds into vault 1 and closes it. */
    String storeDiamonds() {
        return c(PLAYER, "cmd Steve cocovaults 1", "cursor Steve DIAMOND 5", "click Steve 0", "close Steve");
    }
}
