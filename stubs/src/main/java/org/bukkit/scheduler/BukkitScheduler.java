/*
 * Stand-in for the Bukkit API (not the real server): tasks on the primary (tick) thread or on a
 * pool, with delays and periods in ticks of 50 ms.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Stops every task that {@code plugin} scheduled. */
    void cancelTasks(Plugin plugin);
}
