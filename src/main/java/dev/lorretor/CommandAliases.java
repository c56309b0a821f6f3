/*
 * Lets extra command labels run the main command by wrapping its executor in new Command objects
 * registered directly in the server command map. The map is fetched through reflection on every
 * register call. Leftover alias commands from any earlier registration are swept out before the
 * new ones are added. Every created command and the map it went into are kept in instance state,
 * so unregister can undo exactly that set. Call register first; unregister on an instance that
 * never registered anything does nothing.
 */
package dev.lorretor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * Registers the configured extra command names against the server command map, reusing the main
 * command's executor so each alias behaves like {@code /lorretor}.
 */
final class CommandAliases {

  /**
   * Holds every alias command created by register, including those the map reported as failed, so
   * unregister also tries to remove those.
   */
  private final List<Command> registered = new ArrayList<>();
  private CommandMap map;

  /**
   * Uses the public getCommandMap method of the server's runtime class, since the command map is
   * not reached through Bukkit's static API here; any reflective failure yields null.
   */
  private static CommandMap commandMap() {
    try {
      Method m = Bukkit.getServer().getClass().getMethod("getCommandMap");
      return (CommandMap) m.invoke(Bukkit.getServer());
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  /**
   * Registers {@code aliases} against the server command map, reusing {@code exec} so these labels
   * tab-complete and run identically to the main command. Removes any stale LorreTor aliases first.
   *
   * @return the aliases whose registration was reported as failed by the command map, so the caller
   *     can warn about them; empty when everything registered.
   */
  List<String> register(final List<String> aliases, final TabExecutor exec, final String permission, final Logger log) {
    final List<String> taken = new ArrayList<>();
    // Returning before the map lookup leaves map unset, so a later unregister returns at once.
    if (aliases.isEmpty()) return taken;
    map = commandMap();
    if (map == null) {
      log.warning("Command map not accessible, aliases " + aliases + " are not registered");
      return taken;
    }
    Map<String, Command> known = known(map);
    if (known != null) {
      // Best effort: never let a cleanup hiccup block us registering the aliases themselves.
      try {
        // Runs before the new labels are added, so commands left from an earlier register call are
        // not still holding the same labels.
        removeWhere(known, CommandAliases::isStaleLorreTor, log);
      } catch (RuntimeException e) {
        log.warning("Could not clean up old aliases: " + e);
      }
    }
    for (String raw : aliases) {
      // Labels are trimmed and lowercased, so " DL " becomes "dl"; blank entries and the main
      // label itself are skipped.
      String alias = raw.trim().toLowerCase(Locale.ROOT);
      if (alias.isEmpty() || alias.equals("lorretor")) continue;
      // This anonymous class has a name under dev.lorretor and the description "LorreTor alias",
      // which together are exactly what isStaleLorreTor uses to recognise it on a later sweep.
      Command c = new Command(alias, "LorreTor alias", "/" + alias, Collections.emptyList()) {
        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
          return exec.onCommand(sender, this, label, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String label, String[] args) {
          List<String> r = exec.onTabComplete(sender, this, label, args);
          // A null completion list from the executor becomes an empty list.
          return r == null ? Collections.emptyList() : r;
        }
      };
      c.setPermission(permission);
      // A false result from register() is surfaced to the caller as a taken name.
      if (!map.register("lorretor", c)) taken.add(alias);
      registered.add(c);
    }
    return taken;
  }

  /** {label → command} for every command known to the server, or {@code null} if it can't be read. */
  @SuppressWarnings("unchecked")
  private static Map<String, Command> known(CommandMap map) {
    try {
      // Tries a public getKnownCommands accessor first; if the lookup or the call fails, the
      // private field is read instead.
      Method m = map.getClass().getMethod("getKnownCommands");
      return (Map<String, Command>) m.invoke(map);
    } catch (ReflectiveOperationException e) {
      // Fall back to reading the knownCommands field up the class hierarchy.
      Class<?> c = map.getClass();
      // Walks up superclasses because the field may be declared on a parent of the runtime map
      // class.
      while (c != null) {
        try {
          Field f = c.getDeclaredField("knownCommands");
          f.setAccessible(true);
          return (Map<String, Command>) f.get(map);
        } catch (NoSuchFieldException e1) {
          c = c.getSuperclass();
        } catch (IllegalAccessException e1) {
          return null;
        }
      }
      return null;
    }
  }

  private interface Predicate {
    boolean matches(Command c);
  }

  /**
   * Removes every known command whose value {@link Predicate#matches}. Collects the keys first and
   * removes them one at a time so a single non-removable entry can't abort the whole sweep.
   */
  private static void removeWhere(Map<String, Command> known, Predicate test, Logger log) {
    List<String> keys = new ArrayList<>();
    // Matching keys are gathered from a copy of the entries before anything is removed, so the map
    // is never changed while it is being iterated.
    for (Map.Entry<String, Command> e : new ArrayList<>(known.entrySet())) {
      if (test.matches(e.getValue())) keys.add(e.getKey());
    }
    for (String k : keys) {
      try {
        known.remove(k);
      } catch (RuntimeException ex) {
        if (log != null) log.warning("Could not remove command /" + k + ": " + ex);
      }
    }
  }

  /**
   * Matches only when both the class-name prefix and the exact description agree; a null entry
   * never matches.
   */
  private static boolean isStaleLorreTor(Command c) {
    return c != null && c.getClass().getName().startsWith("dev.lorretor.") && "LorreTor alias".equals(c.getDescription());
  }

  /**
   * Best-effort removal of our registered aliases. A failure is logged when a logger is given; the
   * tracked state is cleared either way.
   */
  void unregister(Logger log) {
    if (map == null || registered.isEmpty()) return;
    try {
      Map<String, Command> known = known(map);
      if (known != null) {
        // Removes every label, whatever its spelling, whose value is one of the tracked commands.
        removeWhere(known, registered::contains, log);
      }
      for (Command c : registered) {
        // After their map entries are gone, each command is also told to detach from the map.
        c.unregister(map);
      }
    } catch (RuntimeException e) {
      if (log != null) log.warning("Could not unregister aliases: " + e);
    } finally {
      // Cleared in finally, so a second unregister returns at once even when removal threw.
      registered.clear();
      map = null;
    }
  }
}
