// Stand-in host (not a Bukkit class): a console-driven server that loads one plug-in and plays players' actions.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs console lines (see the stand-in contract) on the calling thread, which is also the main
 * thread: after each line it settles (background work quiet, due main-thread tasks run, repeated).
 * Everything printed goes to the output stream; console(line) also returns what a line printed.
 */
public class StandInServer implements Server {
    private static final String PARALLELISM = "java.util.concurrent.ForkJoinPool.common.parallelism";

    static {
        // With fewer than 2 workers CompletableFuture's async methods bypass the common pool, and the
        // host could not wait for them.
        if (System.getProperty(PARALLELISM) == null) {
            System.setProperty(PARALLELISM, "4");
        }
    }

    private static final int MAX_SETTLE_TICKS = 200;
    private static final long QUIET_LIMIT_MS = 60_000;

    private final File folder;
    private final PrintStream out;
    private final Object outLock = new Object();
    private StringBuilder capture;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final ConsoleSender console = new ConsoleSender(this);
    private final Logger logger = new PluginLogger(null, this);
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final List<String> knownNames = new CopyOnWriteArrayList<>();
    private final File userCache;
    private volatile boolean stopped;

    public StandInServer(File serverFolder, PrintStream out) {
        this.folder = serverFolder;
        this.out = out;
        // Vanilla keeps usercache.json; this host keeps a plain list of names, one per line,
        // appended on each first join.
        this.userCache = new File(serverFolder, "usercache.txt");
        serverFolder.mkdirs();
        if (userCache.isFile()) {
            try {
                for (String name : Files.readAllLines(userCache.toPath(), StandardCharsets.UTF_8)) {
                    if (!name.isBlank()) {
                        knownNames.add(name.strip());
                    }
                }
            } catch (IOException e) {
                printError("Could not read " + userCache, e);
            }
        }
        if (ForkJoinPool.getCommonPoolParallelism() < 2) {
            System.err.println("StandInServer: the common pool has fewer than 2 workers; set -D" + PARALLELISM
                    + "=4 so the host can wait for CompletableFuture work");
        }
        Bukkit.setServer(this);
    }

    /**
     * Always the offline-mode UUID: the host never looks up online profiles, so each name maps as
     * on an offline-mode server even where an online-mode server would give another UUID.
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- output

    /** Prints one line (or block) to the output and to the running console line's capture. */
    public void print(String text) {
        synchronized (outLock) {
            out.println(text);
            out.flush();
            if (capture != null) {
                capture.append(text).append('\n');
            }
        }
    }

    public void printStackTrace(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        print(trace.toString().stripTrailing());
    }

    public void printError(String message, Throwable t) {
        synchronized (outLock) {
            print("[SEVERE] " + message);
            if (t != null) {
                printStackTrace(t);
            }
        }
    }

    // ---------------------------------------------------------------- host API

    /** Loads a plug-in jar or classes directory, enables it, then settles. */
    public void load(File file) {
        try {
            PluginDescriptionFile description = readDescription(file);
            File dataFolder = new File(new File(folder, "plugins"), description.getName());
            PluginClassLoader loader = new PluginClassLoader(file.getAbsoluteFile(), StandInServer.class.getClassLoader(),
                    this, description, dataFolder);
            Class<?> mainClass = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = mainClass.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            pluginManager.enablePlugin(plugin);
        } catch (InvocationTargetException e) {
            printError("Could not load '" + file + "'", e.getCause());
        } catch (Throwable t) {
            printError("Could not load '" + file + "'", t);
        }
        settle();
    }

    private static PluginDescriptionFile readDescription(File file) throws IOException {
        if (file.isDirectory()) {
            try (InputStream in = Files.newInputStream(new File(file, "plugin.yml").toPath())) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IOException("No plugin.yml in " + file);
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /** Runs one console line, settles, and returns what was printed meanwhile. */
    public String console(String line) {
        StringBuilder buffer = new StringBuilder();
        synchronized (outLock) {
            capture = buffer;
        }
        try {
            if (!stopped) {
                try {
                    runLine(line);
                } catch (Throwable t) {
                    printError("Error running console line: " + line, t);
                }
                settle();
            }
        } finally {
            synchronized (outLock) {
                capture = null;
            }
        }
        return buffer.toString();
    }

    /** Disables the plug-ins (onDisable), waits for background work, and stops the host. */
    public void stop() {
        if (stopped) {
            return;
        }
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (JavaPlugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
        waitQuiet();
        stopped = true;
        players.clear();
        scheduler.shutdown();
    }

    public boolean isStopped() { return stopped; }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar standin-server-1.0-all.jar <plugin jar or classes dir> [server folder]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "server"), out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            server.console(line);
        }
        server.stop();
        out.flush();
        System.exit(0);
    }

    // ---------------------------------------------------------------- settling

    /** Waits for quiet background work, then ticks while a one-shot main-thread task is pending (bounded). */
    private void settle() {
        for (int ticks = 0; ; ticks++) {
            waitQuiet();
            if (stopped || ticks >= MAX_SETTLE_TICKS || !scheduler.hasPendingOneShot()) {
                return;
            }
            scheduler.tick();
        }
    }

    /** Waits (bounded) until no async task runs or waits and the common pool is quiescent, twice in a row. */
    private void waitQuiet() {
        long deadline = System.currentTimeMillis() + QUIET_LIMIT_MS;
        int quietRounds = 0;
        while (quietRounds < 2 && System.currentTimeMillis() < deadline) {
            if (!scheduler.asyncIdle()) {
                quietRounds = 0;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }
            if (ForkJoinPool.commonPool().awaitQuiescence(20, TimeUnit.MILLISECONDS) && scheduler.asyncIdle()) {
                quietRounds++;
            } else {
                quietRounds = 0;
            }
        }
    }

    // ---------------------------------------------------------------- console lines

    private void runLine(String line) {
        String text = line.stripLeading();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        String[] words = text.strip().split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join":
                if (words.length < 2) {
                    break;
                }
                join(words[1], Arrays.copyOfRange(words, 2, words.length));
                return;
            case "quit":
                if (words.length != 2) {
                    break;
                }
                ifOnline(words[1], this::quit);
                return;
            case "cmd":
            case "tab": {
                int start = text.indexOf(' ');
                String afterWord = start < 0 ? "" : text.substring(start + 1).stripLeading();
                int split = afterWord.indexOf(' ');
                if (split < 0) {
                    break;
                }
                String who = afterWord.substring(0, split);
                String rest = afterWord.substring(split + 1);
                CommandSender sender;
                if (who.equalsIgnoreCase("console")) {
                    sender = console;
                } else {
                    sender = findOnline(who);
                    if (sender == null) {
                        print("Unknown player: " + who);
                        return;
                    }
                }
                if (words[0].equalsIgnoreCase("cmd")) {
                    dispatchCommand(sender, rest.strip());
                } else {
                    tabComplete(sender, rest);
                }
                return;
            }
            case "cursor": {
                if (words.length < 3 || words.length > 4) {
                    break;
                }
                ItemStack item = item(words, 2);
                if (item == null && !words[2].equalsIgnoreCase("AIR")) {
                    break;
                }
                ifOnline(words[1], player -> player.setItemOnCursor(item));
                return;
            }
            case "click":
                if (words.length < 3 || words.length > 4 || !isInt(words[2])
                        || (words.length == 4 && !words[3].equalsIgnoreCase("shift"))) {
                    break;
                }
                ifOnline(words[1], player -> player.click(Integer.parseInt(words[2]), words.length == 4));
                return;
            case "key":
                if (words.length != 4 || !isInt(words[2]) || !isInt(words[3])
                        || Integer.parseInt(words[3]) < 0 || Integer.parseInt(words[3]) > 8) {
                    break;
                }
                ifOnline(words[1], player -> player.key(Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                return;
            case "drag": {
                if (words.length < 4 || words.length > 5 || !isInt(words[2])) {
                    break;
                }
                ItemStack item = item(words, 3);
                if (item == null) {
                    break;
                }
                ifOnline(words[1], player -> player.drag(Integer.parseInt(words[2]), item));
                return;
            }
            case "close":
                if (words.length != 2) {
                    break;
                }
                ifOnline(words[1], StandInPlayer::closeInventory);
                return;
            case "show":
                if (words.length != 2) {
                    break;
                }
                ifOnline(words[1], StandInPlayer::show);
                return;
            case "ticks":
                if (words.length != 2 || !isInt(words[1])) {
                    break;
                }
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    scheduler.tick();
                    waitQuiet();
                }
                return;
            case "sleep": {
                double seconds;
                try {
                    seconds = words.length == 2 ? Double.parseDouble(words[1]) : -1;
                } catch (NumberFormatException e) {
                    seconds = -1;
                }
                if (seconds < 0) {
                    break;
                }
                sleep(seconds);
                return;
            }
            case "stop":
                if (words.length != 1) {
                    break;
                }
                stop();
                return;
            default:
                break;
        }
        print("Unknown console line: " + line);
    }

    private static boolean isInt(String word) {
        try {
            Integer.parseInt(word);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** words[at] is a material, words[at + 1] an optional amount; null for AIR or a bad word. */
    private static ItemStack item(String[] words, int at) {
        Material material = Material.matchMaterial(words[at]);
        if (material == null || material == Material.AIR) {
            return null;
        }
        int amount = 1;
        if (words.length > at + 1) {
            if (!isInt(words[at + 1]) || Integer.parseInt(words[at + 1]) < 1) {
                return null;
            }
            amount = Integer.parseInt(words[at + 1]);
        }
        return new ItemStack(material, amount);
    }

    private void ifOnline(String name, java.util.function.Consumer<StandInPlayer> action) {
        StandInPlayer player = findOnline(name);
        if (player == null) {
            print("Unknown player: " + name);
        } else {
            action.accept(player);
        }
    }

    private StandInPlayer findOnline(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    private void join(String name, String[] words) {
        if (findOnline(name) != null) {
            print("Already online: " + name);
            return;
        }
        Set<String> permissions = new HashSet<>();
        boolean op = false;
        for (String word : words) {
            if (word.equals("op")) {
                op = true;
            } else {
                permissions.add(word.toLowerCase(Locale.ROOT));
            }
        }
        remember(name);
        StandInPlayer player = new StandInPlayer(this, name, offlineUuid(name), permissions, op);
        players.add(player);
        // Only PlayerJoinEvent fires; a real server fires AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent first, so here plug-ins never see the login checks and cannot refuse a
        // join.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void remember(String name) {
        if (knownName(name) != null) {
            return;
        }
        knownNames.add(name);
        try {
            Files.write(userCache.toPath(), List.of(name), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            printError("Could not write " + userCache, e);
        }
    }

    private String knownName(String name) {
        for (String known : knownNames) {
            if (known.equalsIgnoreCase(name)) {
                return known;
            }
        }
        return null;
    }

    private void quit(StandInPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
    }

    private void sleep(double seconds) {
        long ticks = Math.round(seconds * 20);
        long start = System.nanoTime();
        for (long i = 1; i <= ticks; i++) {
            long wait = start + i * 50_000_000L - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            scheduler.tick();
            waitQuiet();
        }
    }

    private PluginCommand findCommand(String label) {
        for (boolean byName : new boolean[] {true, false}) {
            for (JavaPlugin plugin : pluginManager.getPlugins()) {
                if (!plugin.isEnabled()) {
                    continue;
                }
                for (PluginCommand command : plugin.getCommands()) {
                    if (byName ? command.getName().equalsIgnoreCase(label) : command.matches(label)) {
                        return command;
                    }
                }
            }
        }
        return null;
    }

    private void tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = parts.length < 2 ? null : findCommand(parts[0]);
        List<String> result = Collections.emptyList();
        if (command != null && (command.getPermission() == null || command.getPermission().isEmpty()
                || sender.hasPermission(command.getPermission()))) {
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            try {
                result = command.tabComplete(sender, parts[0], args);
            } catch (Throwable t) {
                printError("Exception when " + sender.getName() + " attempted to tab complete " + line, t);
                return;
            }
            if (result == null) {
                String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                List<String> names = new ArrayList<>();
                for (StandInPlayer player : players) {
                    if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                        names.add(player.getName());
                    }
                }
                names.sort(String.CASE_INSENSITIVE_ORDER);
                result = names;
            }
        }
        print(result.isEmpty() ? "[tab]" : "[tab] " + String.join(", ", result));
    }

    // ---------------------------------------------------------------- Server

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // A leading slash is dropped here; Bukkit's command map does not strip it and treats
        // "/label" as an unknown command.
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts.length == 0 ? "" : parts[0];
        PluginCommand command = findCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, label, args);
        } catch (Throwable t) {
            // Failures are printed and true is still returned; Bukkit's command map wraps them in
            // CommandException and throws it to the caller.
            printError("Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
        }
        return true;
    }

    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getVersion() { return "git-StandIn-1 (MC: 1.20.4)"; }

    @Override
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy; CraftBukkit returns an unmodifiable live view that follows later joins
        // and quits.
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    @Override
    public Player getPlayer(String name) {
        StandInPlayer exact = findOnline(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        StandInPlayer best = null;
        for (StandInPlayer player : players) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && (best == null || player.getName().length() < best.getName().length())) {
                best = player;
            }
        }
        return best;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer online = findOnline(name);
        if (online != null) {
            return online;
        }
        String known = knownName(name);
        return known != null ? new StandInOfflinePlayer(this, known, offlineUuid(known), true)
                : new StandInOfflinePlayer(this, name, offlineUuid(name), false);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        for (String known : knownNames) {
            if (offlineUuid(known).equals(id)) {
                return new StandInOfflinePlayer(this, known, id, true);
            }
        }
        return new StandInOfflinePlayer(this, null, id, false);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandInInventory(holder, size, title);
    }

    @Override
    public File getWorldContainer() { return folder; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }
}
