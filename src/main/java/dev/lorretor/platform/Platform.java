/*
 * Defines the scheduling operations the plugin needs and chooses a backend at startup. Detect
 * probes once for a Folia-only class and builds either the Bukkit backend directly or the Folia
 * backend by reflective name lookup. The reflective step keeps the Folia class and its Folia-only
 * imports unloaded on servers without them.
 */
package dev.lorretor.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The server-compatibility boundary for scheduling. Bukkit implements it in {@link BukkitPlatform};
 * Folia in {@link FoliaPlatform}, which is referenced solely through {@link Detect#create} so
 * {@code BukkitPlatform} never links a Folia-only symbol.
 */
public interface Platform {
  /** Human-readable server identity (server name and version). */
  String name();

  /** True when running on Folia. */
  boolean folia();

  /** Run on a background thread. */
  void async(Runnable r);

  /** Repeat on an async thread at a fixed period; returns a handle to cancel it. */
  Task asyncRepeating(Runnable r, long periodMillis);

  /** Run on {@code p}'s owning thread. */
  void forPlayer(Player p, Runnable r);

  /** Cancel only this plugin's tasks (never a global cancel). */
  void cancelAll();

  /** Handle to cancel a repeating async task. */
  interface Task {
    void cancel();
  }

  /** Picks the scheduler backend with a single runtime probe. */
  final class Detect {
    private Detect() {}

    public static Platform create(Plugin plugin) {
      // Builds the server name and version text once and passes it to whichever backend is built.
      final String server = Bukkit.getName() + " " + Bukkit.getVersion();
      try {
        // Only class presence is checked; the class is never used.
        Class.forName("io.papermc.paper.threadedregions.RegionizedServer"); // Folia probe
      } catch (ClassNotFoundException e) {
        // Without the probe class the Bukkit backend is chosen and the Folia class is never
        // touched.
        return new BukkitPlatform(plugin, server);
      }
      try {
        // Looked up by string so nothing here links FoliaPlatform at compile or load time.
        Class<?> c = Class.forName("dev.lorretor.platform.FoliaPlatform");
        return (Platform) c.getConstructor(Plugin.class, String.class).newInstance(plugin, server);
      } catch (ReflectiveOperationException | LinkageError e) {
        throw new IllegalStateException("Folia detected but the Folia scheduler bridge failed to load", e);
      }
    }
  }
}
