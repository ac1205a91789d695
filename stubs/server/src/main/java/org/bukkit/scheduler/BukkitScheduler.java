// Stand-in for the Bukkit API (not served by any registry): runs plug-in tasks on ticks or in the background.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** On the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** On the main thread after delay ticks (at least one). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** On the main thread after delay ticks (at least one), then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** On a background thread, now. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);
}
