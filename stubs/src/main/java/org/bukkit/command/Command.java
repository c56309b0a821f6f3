/*
 * Stand-in for the Bukkit API (not the real server): a command label with its description and
 * permission, run by the command map.
 */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public abstract class Command {
    private final String name;
    private final String description;
    private String permission;
    private CommandMap map;

    /** The usage text and aliases are not kept by this stand-in. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return Collections.emptyList();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** Called by the map that took this command. */
    public boolean register(CommandMap commandMap) {
        map = commandMap;
        return true;
    }

    /** True when this command was registered with {@code commandMap}, which it now leaves. */
    public boolean unregister(CommandMap commandMap) {
        if (map != commandMap) {
            return false;
        }
        map = null;
        return true;
    }
}
