/*
 * Stand-in for the Bukkit API (not the real server): YAML text parsed by SnakeYAML into a map of
 * top-level keys, with an optional section of defaults for keys the text lacks.
 */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration implements ConfigurationSection {
    private Map<String, Object> values = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    public YamlConfiguration() {
    }

    private YamlConfiguration(Map<?, ?> map) {
        values = strings(map);
    }

    /** YAML keys may parse as numbers or booleans; sections are read by their text. */
    private static Map<String, Object> strings(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        values = root == null ? new LinkedHashMap<>() : strings((Map<?, ?>) root);
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    @Override
    public Object get(String path) {
        // The path is one top-level key; unlike Bukkit, a dotted path such as a.b does not reach
        // into a nested section.
        Object v = values.get(path);
        if (v == null && defaults != null) {
            v = defaults.get(path);
        }
        // Nested sections made here carry no defaults, unlike Bukkit, where their missing keys
        // fall back to the defaults at that path.
        return v instanceof Map ? new YamlConfiguration((Map<?, ?>) v) : v;
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : String.valueOf(v);
    }

    @Override
    public int getInt(String path, int def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        Object v = get(path);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }
}
