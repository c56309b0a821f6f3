/*
 * Stand-in for the Folia API (not the real server): tasks off the region threads, timed in real
 * time units.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                 TimeUnit unit);

    void cancelTasks(Plugin plugin);
}
