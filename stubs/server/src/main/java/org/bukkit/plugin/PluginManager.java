// Stand-in for the Bukkit API (not served by any registry): listeners, events and plug-in state.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's public @EventHandler methods (inherited ones too). */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers of enabled plug-ins in EventPriority order. */
    void callEvent(Event event);

    /** Runs onDisable once; the plug-in then gets no commands, events or tasks. */
    void disablePlugin(Plugin plugin);

    Plugin getPlugin(String name);

    boolean isPluginEnabled(Plugin plugin);
}
