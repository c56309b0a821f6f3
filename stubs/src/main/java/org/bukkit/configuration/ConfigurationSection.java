/*
 * Stand-in for the Bukkit API (not the real server): a map of YAML values read by key.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    /** The keys of this section; {@code deep} is not followed by this stand-in. */
    Set<String> getKeys(boolean deep);

    /** The value, a nested section for a YAML map, or null. */
    Object get(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    /** The list's items as text; empty when the value is not a list. */
    List<String> getStringList(String path);
}
