/*
 * Stand-in for the Folia API (not the real server): tasks on the thread that owns an entity.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** {@code retired} runs instead when the entity is gone; it may be null. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
