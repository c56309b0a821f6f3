/*
 * Stand-in for the Bukkit API (not the real server): text that is not a YAML map.
 */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
