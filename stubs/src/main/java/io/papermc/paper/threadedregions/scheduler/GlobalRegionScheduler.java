/*
 * Stand-in for the Folia API (not the real server): the global region's tasks.
 */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void cancelTasks(Plugin plugin);
}
