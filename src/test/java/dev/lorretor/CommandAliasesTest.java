package dev.lorretor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

class CommandAliasesTest {
    /**
     * Each call is stored as "label args", which shows that the alias passed on its own label and
     * the typed arguments.
     */
    private final List<String> ran = new ArrayList<>();
    private final TabExecutor exec = new TabExecutor() {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            ran.add(label + " " + String.join(" ", args));
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // The assertion on tabComplete below expects an empty list, so the alias command turns
            // this null answer into an empty list.
            return null;
        }
    };

    @Test
    void aliasesTakeFreeLabelsSweepStaleOnesAndLeaveOnUnregister() {
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        Map<String, Command> known = server.getCommandMap().getKnownCommands();
        // This fills both "stop" and "minecraft:stop", making "stop" a taken label for the
        // aliases; both entries stay after unregister.
        server.getCommandMap().register("minecraft", new Command("stop", "", "", Collections.emptyList()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return true;
            }
        });
        Logger log = Logger.getAnonymousLogger();

        CommandAliases first = new CommandAliases();
        // " DU " ends up as the label "du", and only "stop" is reported, as the label another
        // command holds.
        assertEquals(List.of("stop"), first.register(List.of(" DU ", "stop", "LorreTor", ""), exec, "lorretor.use", log));
        known.get("du").execute(null, "du", new String[] { "world" });
        assertEquals(List.of("du world"), ran);
        assertEquals("lorretor.use", known.get("du").getPermission());
        assertEquals(List.of(), known.get("du").tabComplete(null, "du", new String[] { "" }));

        // a new enable sweeps what an earlier one left
        CommandAliases second = new CommandAliases();
        // The key set afterwards no longer holds "du", so the earlier instance's alias was removed
        // even though first.unregister was never called.
        assertEquals(List.of(), second.register(List.of("dl"), exec, "lorretor.use", log));
        assertEquals(Set.of("stop", "minecraft:stop", "dl", "lorretor:dl"), known.keySet());

        // Both "dl" and "lorretor:dl" go, and the other plugin's stop entries stay.
        second.unregister(log);
        assertEquals(Set.of("stop", "minecraft:stop"), known.keySet());
    }
}
