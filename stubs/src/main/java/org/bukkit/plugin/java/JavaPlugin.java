/*
 * Stand-in for the Bukkit API (not the real server): the base class of a plugin's main class. The
 * stand-in server calls init with what it read from the jar, then onEnable.
 */
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private File file;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private YamlConfiguration config;

    /** Called by the server that loaded the jar, before onEnable. */
    public final void init(File file, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.file = file;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A command of this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** An entry of the plugin's jar, or null when it has none. */
    public InputStream getResource(String filename) {
        try (JarFile jar = new JarFile(file)) {
            JarEntry e = jar.getJarEntry(filename);
            if (e == null) {
                return null;
            }
            try (InputStream in = jar.getInputStream(e)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** config.yml of the data folder, with the jar's config.yml for the keys it lacks. */
    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration c = new YamlConfiguration();
        File f = new File(dataFolder, "config.yml");
        try {
            if (f.isFile()) {
                c.loadFromString(Files.readString(f.toPath(), StandardCharsets.UTF_8));
            }
            InputStream in = getResource("config.yml");
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                c.setDefaults(defaults);
            }
        } catch (IOException | InvalidConfigurationException e) {
            logger.severe("Cannot load " + f + ": " + e.getMessage());
        }
        config = c;
    }
}
