/*
 * Stand-in for the Bukkit API (not the real server): the server's label to command map.
 */
package org.bukkit.command;

public interface CommandMap {
    /**
     * Adds {@code fallbackPrefix:label}, and the bare label when no other command holds it.
     *
     * @return false when the bare label was taken
     */
    boolean register(String fallbackPrefix, Command command);
}
