/*
 * Stand-in for the Bukkit API (not the real server): a command declared in a plugin.yml, handed to
 * the executor and tab completer that the plugin sets.
 */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public final class PluginCommand extends Command {
    private TabExecutor executor;
    private TabExecutor completer;

    public PluginCommand(String name, String description) {
        super(name, description, "/" + name, Collections.emptyList());
    }

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, this, alias, args);
    }
}
