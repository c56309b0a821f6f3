/*
 * Implements the scheduling boundary with Folia's async and entity schedulers, which take
 * millisecond timing directly. Its name adds a marker to the server identity so logs show which
 * backend was chosen.
 */
package dev.lorretor.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Folia. Reached ONLY via reflection from {@link Detect#create} — never link this type elsewhere. */
public final class FoliaPlatform implements Platform {
  private final Plugin plugin;
  private final String name;

  public FoliaPlatform(Plugin plugin, String name) {
    this.plugin = plugin;
    this.name = name;
  }

  @Override
  public String name() {
    return name + " (Folia schedulers)";
  }

  @Override
  public boolean folia() {
    return true;
  }

  @Override
  public void async(Runnable r) {
    // runNow passes its own task handle to the consumer, and that handle is ignored here.
    Bukkit.getAsyncScheduler().runNow(plugin, t -> r.run());
  }

  @Override
  public Task asyncRepeating(Runnable r, long periodMillis) {
    // Periods are raised to at least 1 ms, and the first run also waits one period.
    long p = Math.max(1, periodMillis);
    ScheduledTask t = Bukkit.getAsyncScheduler()
        .runAtFixedRate(plugin, x -> r.run(), p, p, TimeUnit.MILLISECONDS);
    return t::cancel;
  }

  @Override
  public void forPlayer(Player p, Runnable r) {
    // The entity scheduler runs the task on the player's owning thread.
    p.getScheduler().run(plugin, t -> r.run(), null);
  }

  @Override
  public void cancelAll() {
    // Clears this plugin's tasks from both the async and the global region schedulers.
    Bukkit.getAsyncScheduler().cancelTasks(plugin);
    Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
  }
}
