// Stand-in for the Bukkit API (not served by any registry): base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.PluginClassLoader;
import standin.PluginLogger;

/**
 * Everything (description, data folder, logger, commands) is taken from the stand-in plug-in class
 * loader in the constructor, so it is ready before the subclass's field initialisers run.
 */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private final PluginClassLoader loader;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private volatile boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
        ClassLoader classLoader = getClass().getClassLoader();
        if (!(classLoader instanceof PluginClassLoader)) {
            throw new IllegalStateException("JavaPlugin must be loaded by the stand-in server (standin.PluginClassLoader)");
        }
        loader = (PluginClassLoader) classLoader;
        description = loader.getDescription();
        dataFolder = loader.getDataFolder();
        logger = new PluginLogger(description.getName(), loader.getServer());
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            Map<String, Object> props = e.getValue();
            commands.put(e.getKey().toLowerCase(), new PluginCommand(e.getKey(), PluginDescriptionFile.aliases(props),
                    string(props.get("usage")), string(props.get("permission")), string(props.get("permission-message")), this));
        }
        loader.initialize(this);
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final Logger getLogger() { return logger; }

    @Override
    public final Server getServer() { return loader.getServer(); }

    @Override
    public final boolean isEnabled() { return enabled; }

    /** Sets the state, then runs onEnable or onDisable (only on a change). */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** A plugin.yml command by name, else by alias (case ignored); null if none. */
    public PluginCommand getCommand(String name) {
        // Only this plug-in's own plugin.yml commands are searched; Bukkit looks the name up in
        // the server's command map, also as pluginname:name, and returns the command only if it
        // belongs to this plug-in.
        PluginCommand command = commands.get(name.toLowerCase());
        if (command != null) {
            return command;
        }
        for (PluginCommand candidate : commands.values()) {
            if (candidate.matches(name)) {
                return candidate;
            }
        }
        return null;
    }

    /** All plugin.yml commands (used by the host). */
    public Collection<PluginCommand> getCommands() {
        return Collections.unmodifiableList(new ArrayList<>(commands.values()));
    }

    /** Reads a file from the plug-in's own jar or classes directory; null if absent. */
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        URL url = loader.findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled file into the data folder (making folders); an existing file is kept unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in "
                        + loader.getFile());
            }
            // An existing file is skipped silently here, where Bukkit logs a warning that it
            // already exists.
            if (outFile.exists() && !replace) {
                return;
            }
            outFile.getParentFile().mkdirs();
            try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            logger.severe("Could not save " + outFile.getName() + " to " + outFile + ": " + e);
        }
    }

    /** Loads config.yml from the data folder (empty when there is none). */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        // Bukkit also sets the config.yml bundled in the plug-in's jar as defaults; this stub
        // reads only the data folder's file, so getConfig has no defaults.
        config = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
}
