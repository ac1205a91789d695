// Stand-in host (not a Bukkit class): the scheduler; main-thread tasks run when the host ticks.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks wait in a list until tick() (called by the thread running console lines) reaches
 * them. Async tasks go to a thread pool whose pending and running count the host waits on.
 */
public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final Object lock = new Object();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncBusy = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StandIn async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public Plugin getOwner() { return owner; }

        @Override
        public boolean isSync() { return sync; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() { cancelTask(id); }
    }

    private static void check(Plugin plugin, Runnable task) {
        // Null arguments give NullPointerException here; CraftBukkit rejects them with
        // IllegalArgumentException, and a disabled plug-in with IllegalPluginAccessException
        // rather than IllegalStateException.
        Objects.requireNonNull(plugin, "Plugin cannot be null");
        Objects.requireNonNull(task, "Task cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        check(plugin, body);
        synchronized (lock) {
            Task task = new Task(plugin, body, true, period);
            task.nextRun = currentTick + Math.max(1, delay);
            tasks.add(task);
            return task;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 becomes 1, so a negative period repeats every tick; CraftBukkit turns
        // a period of -1 or less into a one-shot run.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        check(plugin, body);
        // Async tasks never enter the tasks list, so cancelTask and cancelTasks cannot stop one
        // that has not started yet; CraftBukkit can cancel them.
        Task task = new Task(plugin, body, false, -1);
        asyncBusy.incrementAndGet();
        try {
            pool.execute(() -> {
                try {
                    if (!task.cancelled && plugin.isEnabled()) {
                        body.run();
                    }
                } catch (Throwable t) {
                    server.printError("Plugin " + plugin.getDescription().getFullName()
                            + " generated an exception while executing task " + task.id, t);
                } finally {
                    task.cancelled = true;
                    asyncBusy.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException e) {
            asyncBusy.decrementAndGet();
            throw e;
        }
        return task;
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (lock) {
            tasks.removeIf(task -> {
                if (task.id == taskId) {
                    task.cancelled = true;
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            tasks.removeIf(task -> {
                if (task.owner == plugin) {
                    task.cancelled = true;
                    return true;
                }
                return false;
            });
        }
    }

    /** Advances one tick and runs the main-thread tasks now due, oldest first. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (lock) {
            now = ++currentTick;
            for (Task task : tasks) {
                if (task.nextRun <= now) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (Task task : due) {
            synchronized (lock) {
                if (task.cancelled || !task.owner.isEnabled()) {
                    tasks.remove(task);
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun = now + task.period;
                } else {
                    tasks.remove(task);
                    task.cancelled = true;
                }
            }
            try {
                task.body.run();
            } catch (Throwable t) {
                server.printError("Task #" + task.id + " for " + task.owner.getDescription().getFullName()
                        + " generated an exception", t);
            }
        }
    }

    /** True while a one-shot main-thread task waits for a tick. */
    public boolean hasPendingOneShot() {
        synchronized (lock) {
            return tasks.stream().anyMatch(task -> task.period <= 0);
        }
    }

    /** True when no async task is pending or running. */
    public boolean asyncIdle() {
        return asyncBusy.get() == 0;
    }

    public void shutdown() {
        synchronized (lock) {
            tasks.forEach(task -> task.cancelled = true);
            tasks.clear();
        }
        pool.shutdown();
    }
}
