package site.lorrira.cocovaultslite;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the Lite plug-in from target/classes in the stand-in server on a temporary server folder. */
abstract class LiteServerTest {

    static final String STEVE = "join Steve cocovaults.open cocovaults.quantity.2";

    @TempDir
    File dir;
    StandInServer server;

    /** Starts the server and returns what it printed while loading the plug-in. */
    String start() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        server = new StandInServer(dir, new PrintStream(log, true, UTF_8));
        server.load(new File("target/classes"));
        return clean(log.toString(UTF_8));
    }

    void restart() {
        server.stop();
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines and returns their output without colour codes. */
    String c(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(server.console(line));
        }
        return clean(out.toString());
    }

    static String clean(String text) {
        return text.replaceAll("\u001B\\[[0-9;]*m|§.", "");
    }

    File data(String path) {
        return new File(dir, "plugins/CocoVaults/" + path);
    }

    File vaultFile(String player, String extension) {
        return data("vaults/" + StandInServer.offlineUuid(player) + "." + extension);
    }

    static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces text in the server's Settings.yml, or in the bundled one before the first start. */
    void settings(String from, String to) {
        File target = data("Settings.yml");
        File source = target.isFile() ? target : new File("target/classes/Settings.yml");
        String text = read(source);
        if (!text.contains(from)) {
            throw new IllegalArgumentException(from);
        }
        target.getParentFile().mkdirs();
        try {
            Files.writeString(target.toPath(), text.replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
