/*
 * Implements the scheduling boundary with the plain Bukkit scheduler, converting millisecond
 * periods to ticks and running player work on the primary thread.
 */
package dev.lorretor.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Plain-Bukkit scheduling. Cancels only this plugin's tasks, never a global cancel. */
final class BukkitPlatform implements Platform {
  private final Plugin plugin;
  private final String name;

  BukkitPlatform(Plugin plugin, String name) {
    this.plugin = plugin;
    this.name = name;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public boolean folia() {
    return false;
  }

  @Override
  public void async(Runnable r) {
    Bukkit.getScheduler().runTaskAsynchronously(plugin, r);
  }

  @Override
  public Task asyncRepeating(Runnable r, long periodMillis) {
    // Uses 50 ms per tick with integer division: 1000 ms gives 20 ticks, 30 ms gives 0 and is
    // raised to 1. The period is also used as the first delay.
    long ticks = Math.max(1, periodMillis / 50);
    BukkitTask t = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, r, ticks, ticks);
    // Exposes the Bukkit task's cancel method as the Task handle.
    return t::cancel;
  }

  @Override
  public void forPlayer(Player p, Runnable r) {
    // Already on the primary thread, the work runs inline; otherwise it is queued for the next
    // tick.
    if (Bukkit.isPrimaryThread()) r.run();
    else Bukkit.getScheduler().runTask(plugin, r);
  }

  @Override
  public void cancelAll() {
    Bukkit.getScheduler().cancelTasks(plugin);
  }
}
