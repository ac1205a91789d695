// Stand-in host (not a Bukkit class): the plug-in manager (listeners, events, enable/disable).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled) {
    }

    public StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    public List<JavaPlugin> getPlugins() { return plugins; }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException, so a catch
        // for the Bukkit type misses this one.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        List<Method> methods = new ArrayList<>();
        // Only public methods are scanned; Bukkit also takes the listener class's own non-public
        // handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.getAnnotation(EventHandler.class) != null && !method.isBridge() && !method.isSynthetic()
                    && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                methods.add(method);
            }
        }
        methods.sort(Comparator.comparing(Method::getName));
        for (Method method : methods) {
            method.setAccessible(true);
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                    annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made here; Bukkit throws IllegalStateException when an asynchronous
        // event is fired on the main thread.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            // isInstance lets a handler for a parent event type receive every subclass event;
            // Bukkit routes through the event class's own handler list instead.
            if (handler.eventType.isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : matching) {
            if (!handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                server.printError("Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                server.printError("Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), e);
            }
        }
    }

    /** Enables a constructed plug-in; one whose onEnable throws is disabled again. */
    public void enablePlugin(JavaPlugin plugin) {
        plugins.add(plugin);
        try {
            // Bukkit also fires PluginEnableEvent here, and PluginDisableEvent on disable; this
            // stub fires neither.
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.printError("Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin) || !plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.printError("Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }
}
