/*
 * Stand-in server (not a real Minecraft server). Started in a server folder, which is its working
 * directory, it loads each plugins/*.jar through its plugin.yml, enables it, then runs a primary
 * (tick) thread every 50 ms and dispatches each line typed on standard input there as the console.
 * Besides plugin commands the console has stop, op NAME, as NAME[@LOCALE] COMMAND..., rcon
 * COMMAND... and tab COMMAND-LINE. Started with -Dstandin.folia=true it acts as a Folia server.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.RegionizedServer;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private final boolean folia = Boolean.getBoolean("standin.folia");
    private final Commands commandMap = new Commands();
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    /** permission -> its plugin.yml default: op, not op, true or false. */
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, OnlinePlayer> players = new HashMap<>();
    private Thread primary;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public boolean hasPermission(String name) {
            // Always true here; on Bukkit the console is an operator, so a permission whose
            // default is false is denied to it unless granted.
            return true;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }
    };

    /** A remote console: neither a player nor the console, with every permission. */
    private final CommandSender rcon = new CommandSender() {
        @Override
        public boolean hasPermission(String name) {
            // Also true for every permission, with the same difference from Bukkit as the console.
            return true;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[rcon] " + message);
        }
    };

    public static void main(String[] args) throws InterruptedException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        server.run();
    }

    private void run() throws InterruptedException {
        primary = Thread.currentThread();
        commandMap.register("standin", new Commands.Builtin("stop", "Stops the server", (s, rest) -> stop()));
        commandMap.register("standin", new Commands.Builtin("op", "Makes a player an operator", (s, rest) -> {
            ops.add(rest.trim().toLowerCase(Locale.ROOT));
            s.sendMessage("Made " + rest.trim() + " a server operator");
        }));
        commandMap.register("standin", new Commands.Builtin("as", "Runs a command as a player", this::as));
        commandMap.register("standin", new Commands.Builtin("rcon", "Runs a command as a remote console",
                (s, rest) -> commandMap.dispatch(rcon, rest)));
        commandMap.register("standin", new Commands.Builtin("tab", "Lists tab completions",
                (s, rest) -> s.sendMessage("Tab: " + commandMap.complete(s, rest))));

        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                load(jar);
            }
        }
        for (Map.Entry<String, JavaPlugin> e : plugins.entrySet()) {
            e.getValue().getLogger().info("Enabling " + e.getKey());
            try {
                e.getValue().onEnable();
            } catch (Throwable t) {
                e.getValue().getLogger().severe("Error while enabling: " + t);
            }
        }
        Thread reader = new Thread(this::readConsole, "Console reader");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done (" + getName() + " " + getVersion() + "); type stop to end");
        while (true) {
            scheduler.tick();
            Thread.sleep(50);
        }
    }

    private void readConsole() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                final String l = line;
                scheduler.runTask(null, () -> commandMap.dispatch(console, l));
            }
        } catch (Exception e) {
            System.out.println("[SEVERE] Console input failed: " + e);
        }
        scheduler.runTask(null, this::stop);
    }

    /** Reads plugin.yml, registers its commands and permissions and creates the main class. */
    private void load(File jar) {
        try {
            Map<?, ?> yml;
            try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getJarEntry("plugin.yml"))) {
                yml = new Yaml().load(in);
            }
            String name = String.valueOf(yml.get("name"));
            Logger logger = logger(name);
            Map<String, PluginCommand> commands = new HashMap<>();
            for (Map.Entry<?, ?> c : map(yml.get("commands")).entrySet()) {
                Map<?, ?> spec = map(c.getValue());
                PluginCommand pc = new PluginCommand(String.valueOf(c.getKey()), String.valueOf(spec.get("description")));
                pc.setPermission((String) spec.get("permission"));
                // Commands are registered as the jar is read, before any plugin is enabled; Bukkit
                // registers a plugin's commands when it enables that plugin.
                if (!commandMap.register(name, pc)) {
                    logger.warning("/" + pc.getName() + " is taken by another command");
                }
                commands.put(pc.getName(), pc);
            }
            for (Map.Entry<?, ?> p : map(yml.get("permissions")).entrySet()) {
                Object def = map(p.getValue()).get("default");
                permissionDefaults.put(String.valueOf(p.getKey()), def == null ? "op" : String.valueOf(def));
            }
            ClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), getClass().getClassLoader(), folia);
            JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(jar, new File("plugins", name), logger, commands);
            plugins.put(name, plugin);
        } catch (Exception e) {
            System.out.println("[SEVERE] Could not load " + jar + ": " + e);
        }
    }

    /** A plugin.yml section, or an empty one when the value is not a map. */
    private static Map<?, ?> map(Object v) {
        return v instanceof Map ? (Map<?, ?>) v : new HashMap<>();
    }

    /** Loads a plugin's classes from its jar; the Folia probe class is found only in Folia mode. */
    private static final class PluginClassLoader extends URLClassLoader {
        private final boolean folia;

        PluginClassLoader(URL jar, ClassLoader parent, boolean folia) {
            super(new URL[] { jar }, parent);
            this.folia = folia;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!folia && name.equals(RegionizedServer.class.getName())) {
                throw new ClassNotFoundException(name);
            }
            return super.loadClass(name, resolve);
        }
    }

    private static Logger logger(final String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                System.out.println("[" + r.getLevel() + "] [" + name + "] " + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    /** onDisable for each plugin, then exit. */
    private void stop() {
        for (Map.Entry<String, JavaPlugin> e : plugins.entrySet()) {
            e.getValue().getLogger().info("Disabling " + e.getKey());
            try {
                e.getValue().onDisable();
            } catch (Throwable t) {
                e.getValue().getLogger().severe("Error while disabling: " + t);
            }
            scheduler.cancelTasks(e.getValue());
        }
        System.out.println("Stopped");
        System.exit(0);
    }

    /** as NAME[@LOCALE] COMMAND...: the player joins on first use. */
    private void as(CommandSender sender, String rest) {
        String[] parts = rest.trim().split(" ", 2);
        String[] who = parts[0].split("@", 2);
        if (who[0].isEmpty() || parts.length < 2) {
            sender.sendMessage("Usage: as NAME[@LOCALE] COMMAND...");
            return;
        }
        // Players join on first use and stay, and isOnline is always true; unlike on a real
        // server, none ever quits.
        OnlinePlayer p = players.computeIfAbsent(who[0].toLowerCase(Locale.ROOT), k -> new OnlinePlayer(who[0]));
        if (who.length > 1) {
            p.locale = who[1];
        }
        commandMap.dispatch(p, parts[1]);
    }

    private final class OnlinePlayer implements Player, Player.Spigot {
        private final String name;
        private volatile String locale = "en_us";

        OnlinePlayer(String name) {
            this.name = name;
        }

        @Override
        public boolean hasPermission(String permission) {
            boolean op = ops.contains(name.toLowerCase(Locale.ROOT));
            switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
                case "true":
                    return true;
                case "false":
                    return false;
                // Only these spellings mean not op here; Bukkit also reads forms such as
                // notoperator or !admin as not op, which this switch treats as op.
                case "not op":
                case "notop":
                case "!op":
                    return !op;
                default:
                    return op;
            }
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[" + name + "] " + message);
        }

        @Override
        public String getLocale() {
            return locale;
        }

        @Override
        public boolean isOnline() {
            return true;
        }

        @Override
        public Player.Spigot spigot() {
            return this;
        }

        @Override
        public EntityScheduler getScheduler() {
            return scheduler;
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        /** The text of each component, then its click action and value and its hover text. */
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            StringBuilder sb = new StringBuilder();
            for (BaseComponent c : components) {
                sb.append(c.toPlainText());
                ClickEvent click = c.getClickEvent();
                HoverEvent hover = c.getHoverEvent();
                if (click != null) {
                    sb.append(" {").append(click.getAction()).append(' ').append(click.getValue()).append('}');
                }
                if (hover != null) {
                    for (Content h : hover.getContents()) {
                        Object v = h instanceof Text ? ((Text) h).getValue() : h;
                        sb.append(" {hover ").append(v instanceof BaseComponent[]
                                ? BaseComponent.toPlainText((BaseComponent[]) v) : String.valueOf(v)).append('}');
                    }
                }
            }
            String who = position == ChatMessageType.ACTION_BAR ? name + " action bar" : name;
            System.out.println("[" + who + "] " + sb);
        }
    }

    public Commands getCommandMap() {
        return commandMap;
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        // A fixed text, without the (MC: ...) part a real server's version string ends with.
        return "1.0.0";
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }
}
