/*
 * Stand-in for the Bukkit API (not the real server): a loaded plugin, the owner of its tasks.
 */
package org.bukkit.plugin;

public interface Plugin {
}
