// Stand-in host (not a Bukkit class): child-first class loader for one plug-in, carrying its description.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the plug-in's own classes (and anything shaded into its jar) before asking the parent, so a
 * plug-in loaded twice gets fresh statics. The API, the host and the libraries the server provides
 * always come from the parent.
 */
public class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.bukkit.", "standin.", "net.kyori.", "com.google.",
        "org.yaml.", "org.jetbrains.", "com.drtshock."
    };

    private final File file;
    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private JavaPlugin plugin;

    public PluginClassLoader(File file, ClassLoader parent, StandInServer server, PluginDescriptionFile description,
                             File dataFolder) throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.file = file;
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
    }

    public File getFile() { return file; }

    public StandInServer getServer() { return server; }

    public PluginDescriptionFile getDescription() { return description; }

    public File getDataFolder() { return dataFolder; }

    public synchronized JavaPlugin getPlugin() { return plugin; }

    /** Called by the JavaPlugin constructor: one plug-in object per loader. */
    public synchronized void initialize(JavaPlugin newPlugin) {
        if (plugin != null) {
            throw new IllegalStateException("Plugin already initialized: " + description.getName());
        }
        plugin = newPlugin;
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    // No other loader is tried after the parent; Bukkit's plug-in class loader
                    // also looks through the other plug-ins' loaders.
                    c = getParent().loadClass(name);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        // Bukkit's plug-in loader returns only the plug-in jar's own resource here and in
        // getResources; this stub falls back to the parent, and getResources adds the parent's
        // results.
        URL url = parentFirst(name.replace('/', '.')) ? null : findResource(name);
        return url != null ? url : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>(Collections.list(findResources(name)));
        urls.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(urls);
    }
}
