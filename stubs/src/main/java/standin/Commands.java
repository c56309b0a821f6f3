/*
 * Stand-in server (not a real Minecraft server): the command map. It keeps label -> command,
 * dispatches typed lines and asks commands for tab completions.
 */
package standin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public final class Commands implements CommandMap {
    private final Map<String, Command> known = new HashMap<>();

    /** A command of the server itself, given the rest of the line as typed. */
    static final class Builtin extends Command {
        interface Action {
            void run(CommandSender sender, String rest);
        }

        private final Action action;

        Builtin(String name, String description, Action action) {
            super(name, description, "/" + name, Collections.emptyList());
            this.action = action;
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            action.run(sender, String.join(" ", args));
            return true;
        }
    }

    public Map<String, Command> getKnownCommands() {
        return known;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT);
        known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + label, command);
        command.register(this);
        return known.putIfAbsent(label, command) == null;
    }

    /** Runs a typed line, with or without its leading slash, as {@code sender}. */
    void dispatch(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        if (l.isBlank()) {
            return;
        }
        int space = l.indexOf(' ');
        String label = (space < 0 ? l : l.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : l.substring(space + 1);
        Command c = known.get(label);
        if (c == null) {
            sender.sendMessage("Unknown command: " + label);
        } else if (c instanceof Builtin) {
            ((Builtin) c).action.run(sender, rest);
        } else {
            try {
                c.execute(sender, label, rest.isEmpty() ? new String[0] : rest.split(" "));
            } catch (RuntimeException e) {
                System.out.println("[SEVERE] /" + label + " failed: " + e);
            }
        }
    }

    /** The completions of a line's last argument; a trailing space starts an empty one. */
    List<String> complete(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        int space = l.indexOf(' ');
        Command c = known.get((space < 0 ? l : l.substring(0, space)).toLowerCase(Locale.ROOT));
        if (c == null || space < 0) {
            return Collections.emptyList();
        }
        return c.tabComplete(sender, l.substring(0, space), l.substring(space + 1).split(" ", -1));
    }
}
