/*
 * Stand-in server (not a real Minecraft server): one scheduler behind the Bukkit scheduler and the
 * Folia async, global-region and entity schedulers. Sync and entity tasks run on the primary
 * thread at its next tick; async tasks run on a pool; timers count ticks of 50 ms.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler, AsyncScheduler, GlobalRegionScheduler, EntityScheduler {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    /** Tasks waiting for a tick: sync ones and timers. */
    private final List<Task> timed = new ArrayList<>();
    private long tick;

    private final class Task implements BukkitTask, ScheduledTask, Runnable {
        final Plugin owner;
        final Consumer<ScheduledTask> body;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Consumer<ScheduledTask> body, boolean async, long period) {
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                body.accept(this);
            } catch (Throwable t) {
                System.out.println("[SEVERE] A scheduled task failed: " + t);
            }
        }
    }

    /** Runs the tasks that are due; called by the primary thread every 50 ms. */
    void tick() {
        List<Task> run = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Iterator<Task> it = timed.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.cancelled) {
                    it.remove();
                } else if (t.due <= tick) {
                    run.add(t);
                    if (t.period > 0) {
                        t.due += t.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (Task t : run) {
            if (t.async) {
                pool.execute(t);
            } else {
                t.run();
            }
        }
    }

    private synchronized Task later(Plugin owner, Consumer<ScheduledTask> body, boolean async, long delay,
                                    long period) {
        Task t = new Task(owner, body, async, period);
        t.due = tick + Math.max(1, delay);
        timed.add(t);
        return t;
    }

    private Task now(Plugin owner, Consumer<ScheduledTask> body) {
        Task t = new Task(owner, body, true, 0);
        // Tasks started here are not kept in timed, so cancelTasks cannot stop them, unlike
        // Bukkit, whose cancelTasks covers a plugin's async tasks too.
        pool.execute(t);
        return t;
    }

    private static long ticks(long millis) {
        return Math.max(1, (millis + 49) / 50);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return later(plugin, t -> task.run(), false, 1, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return now(plugin, t -> task.run());
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return later(plugin, t -> task.run(), true, delay, Math.max(1, period));
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return now(plugin, task);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                        TimeUnit unit) {
        // Folia times these in real time; here both are rounded up to whole 50 ms ticks, at least
        // one, so 120 ms gives (120 + 49) / 50 = 3 ticks, which is 150 ms.
        return later(plugin, task, true, ticks(unit.toMillis(initialDelay)), ticks(unit.toMillis(period)));
    }

    /** Every player is on the primary thread here, and none leaves, so {@code retired} never runs. */
    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return later(plugin, task, false, 1, 0);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : timed) {
            if (t.owner == plugin) {
                t.cancel();
            }
        }
    }
}
