/*
 * Stand-in for the Bukkit API (not the real server): what the Bukkit facade asks of the running
 * server.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    ConsoleCommandSender getConsoleSender();

    AsyncScheduler getAsyncScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();
}
