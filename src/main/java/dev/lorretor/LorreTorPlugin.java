/*
 * Walks the server's working directory on a background task, keeps the latest completed scan in
 * memory, and answers with folder trees, largest-file lists, or a text report written under the
 * plugin's data folder. onEnable installs or merges the config and language files, binds the
 * command and its aliases, and only then sets active. onDisable clears active, cancels any running
 * walk and waits briefly for it to finish. Every scan-based command goes through withScan, which
 * either runs a handler on a cached result young enough for cache-minutes or queues the sender in
 * startOrJoin behind one shared scan. The lock object guards the cache, the in-flight markers and
 * the waiter queue, and the scan's finisher serves every queued waiter at once.
 */
package dev.lorretor;

import dev.lorretor.i18n.Lang;
import dev.lorretor.platform.ChatOut;
import dev.lorretor.platform.Platform;
import dev.lorretor.scan.Node;
import dev.lorretor.scan.ScanResult;
import dev.lorretor.scan.Scanner;
import dev.lorretor.text.Glyphs;
import dev.lorretor.text.Line;
import dev.lorretor.text.Renderer;
import dev.lorretor.util.Format;
import dev.lorretor.util.PathGuard;
import dev.lorretor.util.YamlMerger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * LorreTor. Disk usage by folder, largest files, report export.
 * One scan is cached; any command may reuse the cache.
 */
public final class LorreTorPlugin extends JavaPlugin implements TabExecutor {

    /**
     * Checked in both onCommand and onTabComplete, and also handed to alias registration so that
     * aliases need the same permission as the main command.
     */
    static final String PERM = "lorretor.use";
    /**
     * Codes whose YAML ships inside the jar: each one is installed or merged into lang/ on disk,
     * and its jar copy also forms the base layer that the disk copy overrides in loadFiles.
     */
    private static final String[] BUNDLED_LANGS = { "en", "ru" };
    private static final int CONFIG_VERSION = 2;

    private Platform platform;
    /**
     * Rooted at the absolute working directory of the server process; both user-supplied paths and
     * the Scanner root go through it.
     */
    private PathGuard guard;
    private Lang lang;

    /** An action that runs once a scan result is available. */
    private interface Handler {
        /**
         * Receives the finished result and the sender to answer; any exception is caught by
         * runHandler, logged, and shown to that sender as an error line.
         */
        void handle(ScanResult result, CommandSender to) throws Exception;
    }

    /**
     * Filled from the command-aliases config list in onEnable and emptied again in onDisable.
     */
    private final CommandAliases aliases = new CommandAliases();
    /**
     * Volatile because the async progress task, the scan finisher and deliver all read it off the
     * command thread; it is false until onEnable completes and from the first step of onDisable.
     */
    private volatile boolean active;

    /**
     * Guards cached, runningCancel, runningDone and waiting; progressViewers is a concurrent set
     * and is touched outside it.
     */
    private final Object lock = new Object();
    /**
     * Last completed, non-cancelled scan; null until one finishes and again after onDisable.
     */
    private ScanResult cached;
    /**
     * Non-null exactly while a scan is in flight, so status and startOrJoin use it as the
     * "scanning" flag as well as the Scanner's stop signal.
     */
    private AtomicBoolean runningCancel;
    /**
     * Counted down by the scan finisher in every outcome; onDisable waits on it.
     */
    private java.util.concurrent.CountDownLatch runningDone;
    /**
     * Senders and actions queued for the running scan; the finisher copies and empties it under
     * the lock.
     */
    private final List<Waiter> waiting = new ArrayList<>();
    /**
     * Concurrent because the repeating progress task iterates it while command threads add
     * players; it holds players only and is emptied when a scan finishes.
     */
    private final Set<Player> progressViewers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Pairs the sender to answer with the action to run, both captured at the moment the sender
     * joined a scan.
     */
    private static final class Waiter {
        final CommandSender to;
        final Handler handler;
        Waiter(CommandSender to, Handler handler) {
            this.to = to;
            this.handler = handler;
        }
    }

    @Override
    public void onEnable() {
        platform = Platform.Detect.create(this);
        guard = new PathGuard(Paths.get("").toAbsolutePath());
        // Resets all scan state so that no cache, latch or waiter from an earlier enable/disable
        // cycle carries over.
        synchronized (lock) {
            cached = null;
            runningCancel = null;
            runningDone = null;
            waiting.clear();
        }
        progressViewers.clear();
        // Must run before lang.forDefault below and before aliases read command-aliases, since
        // both depend on the files it loads.
        loadFiles();

        PluginCommand cmd = getCommand("lorretor");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }
        // Returns the aliases that could not be taken; each one gets a warning in the default
        // language.
        List<String> taken = aliases.register(
                getConfig().getStringList("command-aliases"), this, PERM, getLogger());
        Lang.Msg m = lang.forDefault();
        for (String a : taken) {
            getLogger().warning(m.get("log-alias-taken", "alias", a));
        }
        // Set last, so onCommand and tab completion do nothing until files, command and aliases
        // are all in place.
        active = true;
        getLogger().info(m.get("log-platform", "platform", platform.name()));
        getLogger().info(m.get("log-root", "path", guard.root()));
    }

    @Override
    public void onDisable() {
        // Cleared first so that commands, deliver, the progress task and the finisher stop sending
        // output or caching results from this point on.
        active = false;
        java.util.concurrent.CountDownLatch done;
        synchronized (lock) {
            if (runningCancel != null) {
                // The Scanner was built with this flag; setting it asks the walk to end early.
                runningCancel.set(true);
            }
            // Captured under the lock but awaited outside it, because the finisher needs the lock
            // before it counts down; awaiting while holding the lock would always run into the
            // full timeout.
            done = runningDone;
            // in-memory cache dropped on shutdown
            cached = null;
            waiting.clear();
        }
        progressViewers.clear();
        if (platform != null) {
            try {
                // Wrapped in a catch-all so a scheduler failure can't stop the rest of shutdown.
                platform.cancelAll();
            } catch (Throwable ignored) {
            }
        }
        // Let an in-flight walk stop before we let go of the command bindings.
        if (done != null) {
            try {
                // Gives up after five seconds and continues shutdown even if the walk is still
                // running.
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag for the caller, since the interruption is not
                // handled here.
                Thread.currentThread().interrupt();
            }
        }
        try {
            aliases.unregister(getLogger());
        } catch (Throwable t) {
            getLogger().warning("Alias cleanup failed: " + t);
        }
        PluginCommand cmd = getCommand("lorretor");
        if (cmd != null) {
            // Only the tab completer is detached; the executor stays bound, and onCommand returns
            // early while active is false.
            cmd.setTabCompleter(null);
        }
    }

    // ---------------- config/lang files (merge, never clobber) ----------------

    private String resourceText(String name) throws IOException {
        // getResource yields null when the jar has no such entry, and callers treat null as
        // "nothing bundled".
        InputStream in = getResource(name);
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // InputStream.read returns -1 at end of stream and otherwise blocks until at least one
            // byte is read, so the loop ends at end of stream; bytes are decoded as UTF-8 only
            // once, after the whole stream is read.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bundled text verbatim when the file is missing; otherwise it merges the defaults
     * into the user's text and rewrites the file only when the merge reports a change; versionKey
     * is null for language files.
     */
    private void installOrMerge(String resource, Path file, String versionKey) throws IOException {
        String def = resourceText(resource);
        if (def == null) {
            return;
        }
        if (!Files.exists(file)) {
            // Creates lang/ or the data folder on first install.
            Files.createDirectories(file.getParent());
            Files.write(file, def.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String user = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Drops a leading byte-order mark so the merger sees the first key as written.
        if (user.startsWith("\ufeff")) {
            user = user.substring(1);
        }
        YamlMerger.Result r = YamlMerger.merge(def, user, versionKey);
        if (!r.changed) {
            return;
        }
        // Verbatim backup first, then the merged file.
        Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"),
                StandardCopyOption.REPLACE_EXISTING);
        Files.write(file, r.text.getBytes(StandardCharsets.UTF_8));
        // Logs the names of keys that the merge added from the defaults.
        if (!r.addedKeys.isEmpty()) {
            getLogger().info(file.getFileName() + ": +" + r.addedKeys);
        }
    }

    /** Flatten a language YAML text into top-level string pairs. */
    private static Map<String, String> flat(String yamlText) {
        // Keeps only top-level scalar values, stringified with String.valueOf (a number 5 becomes
        // "5"); nested sections are skipped, and null or unparsable text yields an empty map
        // rather than an error.
        Map<String, String> out = new HashMap<>();
        if (yamlText == null) {
            return out;
        }
        org.bukkit.configuration.file.YamlConfiguration y =
                new org.bukkit.configuration.file.YamlConfiguration();
        try {
            y.loadFromString(yamlText);
        } catch (org.bukkit.configuration.InvalidConfigurationException e) {
            return out;
        }
        for (String k : y.getKeys(false)) {
            Object v = y.get(k);
            if (v != null && !(v instanceof org.bukkit.configuration.ConfigurationSection)) {
                out.put(k, String.valueOf(v));
            }
        }
        return out;
    }

    private void loadFiles() {
        Path data = getDataFolder().toPath().toAbsolutePath().normalize();
        // One IOException aborts the remaining installs, but reloadConfig and language loading
        // below still run.
        try {
            installOrMerge("config.yml", data.resolve("config.yml"), "config-version");
            for (String code : BUNDLED_LANGS) {
                installOrMerge("lang/" + code + ".yml",
                        data.resolve("lang").resolve(code + ".yml"), null);
            }
        } catch (IOException e) {
            getLogger().warning("Could not update config/lang files: " + e);
        }
        // Reloads after the merge so that getConfig sees the keys just added to the file.
        reloadConfig();

        // Languages are added simply by dropping <code>.yml into lang/; the
        // bundled defaults are merged first so partial translations still work.
        Map<String, Map<String, String>> byLang = new java.util.LinkedHashMap<>();
        try {
            for (String code : BUNDLED_LANGS) {
                byLang.put(code, flat(resourceText("lang/" + code + ".yml")));
            }
        } catch (IOException e) {
            getLogger().warning("Could not read bundled languages: " + e);
        }
        File[] files = data.resolve("lang").toFile().listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (!n.toLowerCase(Locale.ROOT).endsWith(".yml")) {
                    continue;
                }
                // The code is the file name without ".yml", lowercased, so "DE.yml" becomes "de";
                // a code with no bundled file starts from an empty map.
                String code = n.substring(0, n.length() - 4).toLowerCase(Locale.ROOT);
                try {
                    Map<String, String> m = byLang.get(code);
                    if (m == null) {
                        byLang.put(code, m = new HashMap<>());
                    }
                    // An unreadable file is logged and skipped, leaving that code with whatever
                    // was already in its map.
                    m.putAll(flat(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    getLogger().warning("Could not read " + f + ": " + e);
                }
            }
        }
        String def = getConfig().getString("default-language", "en");
        // With "auto", the JVM's default locale supplies the language, e.g. "en" for en_US.
        if ("auto".equalsIgnoreCase(def)) {
            def = Locale.getDefault().getLanguage();
        }
        lang = new Lang(byLang, def);
    }

    // ---------------- command plumbing ----------------

    private enum Kind { PLAYER, CONSOLE, SYNC_ONLY }

    /**
     * Players and the console can receive output later from async tasks; every other sender is
     * handled by withScan as one that must be answered without waiting.
     */
    private static Kind kindOf(CommandSender s) {
        if (s instanceof Player) {
            return Kind.PLAYER;
        }
        if (s instanceof ConsoleCommandSender) {
            return Kind.CONSOLE;
        }
        return Kind.SYNC_ONLY; // RCON, command blocks, etc.
    }

    /**
     * Players get their client locale when language is "auto", or the configured fixed language
     * otherwise; every other sender gets the default language.
     */
    private Lang.Msg msg(CommandSender s) {
        String mode = getConfig().getString("language", "auto");
        if (s instanceof Player && "auto".equalsIgnoreCase(mode)) {
            String loc;
            try {
                // The locale lookup is guarded so that any failure falls back to a null locale
                // instead of breaking the command.
                loc = ((Player) s).getLocale();
            } catch (Throwable t) {
                loc = null;
            }
            return lang.forLocale(loc);
        }
        if (!"auto".equalsIgnoreCase(mode) && s instanceof Player) {
            return lang.forLocale(mode); // a fixed language, but only for players
        }
        return lang.forDefault();        // console always answers in the default language
    }

    /**
     * Players get rich lines with Unicode glyphs; other senders get plain lines, drawn in ASCII
     * unless console-ascii-tree is set to false.
     */
    private Renderer renderer(CommandSender s) {
        boolean rich = s instanceof Player;
        Glyphs g = rich || !getConfig().getBoolean("console-ascii-tree", true)
                ? Glyphs.UNICODE : Glyphs.ASCII;
        return new Renderer(msg(s), g, rich, "/lorretor");
    }

    private void reply(CommandSender s, String text, Line.Tone tone) {
        ChatOut.send(s, Line.of(text, tone));
    }

    /** Hand the lines to the player's thread; other senders get them directly. */
    private void deliver(CommandSender to, List<Line> lines) {
        // Output produced after disable is dropped.
        if (!active) {
            return;
        }
        if (to instanceof Player) {
            final Player p = (Player) to;
            platform.forPlayer(p, new Runnable() {
                @Override
                public void run() {
                    // Checked when the task runs, since the player may have left between
                    // scheduling and running.
                    if (p.isOnline()) {
                        ChatOut.send(p, lines);
                    }
                }
            });
        } else {
            ChatOut.send(to, lines);
        }
    }

    /** Used/total/free of the volume holding the scan root. Null when the
     *  store won't answer; never worth failing a report over. */
    private String diskLine(Lang.Msg m) {
        try {
            // Reports the volume holding the scan root; "used" is total minus usable space, e.g. a
            // total of 500 GB with 120 GB usable shows 380 GB used.
            java.nio.file.FileStore fs = Files.getFileStore(guard.root());
            long total = fs.getTotalSpace();
            long free = fs.getUsableSpace();
            if (total <= 0) {
                return null; // no capacity reported
            }
            return m.get("disk-line",
                    "used", Format.human(total - free, m.units()),
                    "total", Format.human(total, m.units()),
                    "free", Format.human(free, m.units()));
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------- commands ----------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before the active flag, so an unpermitted sender is refused even
        // during shutdown.
        if (!sender.hasPermission(PERM)) {
            reply(sender, msg(sender).get("no-permission"), Line.Tone.RED);
            return true;
        }
        // While inactive the command is silently accepted.
        if (!active) {
            return true;
        }

        // global --rescan/-r can appear anywhere
        List<String> tokens = new ArrayList<>(Arrays.asList(args));
        boolean rescan = false;
        // Walks backwards so that removing a token doesn't shift indexes not yet visited;
        // ["-r","plugins","-r"] becomes ["plugins"] with rescan true.
        for (int i = tokens.size() - 1; i >= 0; i--) {
            String t = tokens.get(i);
            if (t.equalsIgnoreCase("-r") || t.equalsIgnoreCase("--rescan")) {
                tokens.remove(i);
                rescan = true;
            }
        }
        // Empty when no arguments remain, which falls through to the tree action for the root.
        String sub = tokens.isEmpty() ? "" : tokens.get(0).toLowerCase(Locale.ROOT);
        Lang.Msg m = msg(sender);

        if (sub.equals("help") || sub.equals("?")) {
            help(sender, label, m);
        } else if (sub.equals("reload")) {
            // Only the config and the language maps are reloaded; command aliases keep what
            // onEnable registered.
            loadFiles();
            // Looks up the message again because the reload may have changed the sender's language
            // since m was built.
            reply(sender, msg(sender).get("config-reloaded"), Line.Tone.GREEN);
        } else if (sub.equals("status")) {
            status(sender, m);
        } else if (sub.equals("export")) {
            // Drops "export" so the remaining tokens form the path, e.g. "export my world"
            // resolves "my world".
            tokens.remove(0);
            final String rel = resolve(sender, join(tokens), m);
            if (rel == null) {
                return true;
            }
            // fileIo is true so that senders who can't wait never have the report written on their
            // command thread.
            withScan(sender, rescan, true, new Handler() {
                @Override
                public void handle(ScanResult r, CommandSender to) throws Exception {
                    export(to, r, rel);
                }
            });
        } else if (sub.equals("files")) {
            int n = tokens.size() > 1 ? parseInt(tokens.get(1), 20) : 20;
            // Clamped to 1..1000, and a non-numeric count means 20, so "files 5000" shows 1000 and
            // "files x" shows 20.
            final int limit = Math.max(1, Math.min(n, 1000));
            withScan(sender, rescan, false, new Handler() {
                @Override
                public void handle(ScanResult r, CommandSender to) {
                    deliver(to, renderer(to).largestFiles(r, limit,
                            getConfig().getInt("largest-files", 100),
                            System.currentTimeMillis()));
                }
            });
        } else {
            // default action: tree — /lorretor [path] [depth] [files-shown]
            // (bare numbers are depth/files-shown, any other token is the path)
            List<String> pathParts = new ArrayList<>();
            List<Integer> numbers = new ArrayList<>();
            for (String t : tokens) {
                // Tokens of one to six digits count as numbers, so parseInt can't overflow;
                // "/lorretor plugins 3 15" means path "plugins", depth 3, top 15. A folder whose
                // name is all digits is therefore read as a number, not a path.
                if (t.matches("\\d{1,6}")) {
                    numbers.add(Integer.parseInt(t));
                } else {
                    pathParts.add(t);
                }
            }
            int depth = numbers.size() > 0 ? numbers.get(0) : getConfig().getInt("default-depth", 2);
            int top = numbers.size() > 1 ? numbers.get(1) : getConfig().getInt("default-top", 10);
            // Depth is clamped to 1..20 and entries shown to 1..200, whatever the user or config
            // supplies.
            final int fDepth = Math.max(1, Math.min(depth, 20));
            final int fTop = Math.max(1, Math.min(top, 200));
            final String rel = resolve(sender, join(pathParts), m);
            if (rel == null) {
                return true;
            }
            withScan(sender, rescan, false, new Handler() {
                @Override
                public void handle(ScanResult r, CommandSender to) {
                    showTree(to, r, rel, fDepth, fTop);
                }
            });
        }
        return true;
    }

    /**
     * Rejoins with single spaces the tokens that the command parser split apart, so ["my","world"]
     * becomes "my world"; an empty list gives "".
     */
    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(p);
        }
        return sb.toString();
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Resolve a user path; prints the matching error and returns null on refusal. */
    private String resolve(CommandSender sender, String arg, Lang.Msg m) {
        // A refusal either means the path escapes the root (outside) or is otherwise unusable, and
        // each case gets its own message.
        PathGuard.Resolved r = guard.resolve(arg);
        if (r.ok()) {
            return r.rel;
        }
        reply(sender, r.outside ? m.get("outside-root") : m.get("bad-path", "path", arg),
                Line.Tone.RED);
        return null;
    }

    private void help(CommandSender s, String label, Lang.Msg m) {
        // The console is shown the command without a leading slash.
        String c = (s instanceof Player ? "/" : "") + label;
        reply(s, m.get("help-title"), Line.Tone.GOLD);
        for (String k : new String[] { "help-tree", "help-files", "help-export", "help-status", "help-reload" }) {
            reply(s, m.get(k, "cmd", c), Line.Tone.YELLOW);
        }
        reply(s, m.get("help-hint"), Line.Tone.GRAY);
    }

    private void status(CommandSender s, Lang.Msg m) {
        ScanResult r;
        boolean scanning;
        // Both values are read in one locked block so that status shows a consistent pair.
        synchronized (lock) {
            r = cached;
            scanning = runningCancel != null;
        }
        String text = scanning ? m.get("status-scanning") : m.get("status-idle");
        if (r != null) {
            // Age in whole seconds by integer division, so 90500 ms shows 90.
            long ago = (System.currentTimeMillis() - r.finishedAtMillis) / 1000;
            text += " " + m.get("status-cached",
                    "ago", m.get("ago-seconds", "n", ago),
                    "size", Format.human(r.tree.size, m.units()),
                    "files", Format.num(r.tree.fileCount));
        } else {
            text += " " + m.get("status-empty");
        }
        reply(s, text, Line.Tone.GRAY);
    }

    private ScanResult freshCache() {
        synchronized (lock) {
            // A negative cache-minutes is treated as 0; the default 5 allows results up to 300000
            // ms old.
            long maxAge = TimeUnit.MINUTES.toMillis(
                    Math.max(0, getConfig().getInt("cache-minutes", 5)));
            if (cached != null && System.currentTimeMillis() - cached.finishedAtMillis <= maxAge) {
                return cached;
            }
            return null;
        }
    }

    /**
     * Catches everything except Errors, logs the exception, and sends the message text to the same
     * sender that the handler was answering.
     */
    private void runHandler(final Handler h, final ScanResult r, final CommandSender to) {
        try {
            h.handle(r, to);
        } catch (Exception e) {
            getLogger().warning("LorreTor: " + e);
            deliver(to, Collections.singletonList(
                    Line.of(msg(to).get("error", "error", e.getMessage()), Line.Tone.RED)));
        }
    }

    /**
     * Run the action with a fresh-enough cached scan, or start/join a scan.
     */
    private void withScan(final CommandSender sender, boolean force, final boolean fileIo,
                          final Handler handler) {
        // The flow depends on the sender kind and on whether a fresh cache exists; force (from -r
        // or --rescan) skips the cache and always goes to startOrJoin.
        Kind kind = kindOf(sender);
        Lang.Msg m = msg(sender);
        final ScanResult fresh = force ? null : freshCache();

        if (kind == Kind.SYNC_ONLY) {
            // Never block the (region) server thread for a just-in-time scan:
            // without a cached scan, start one asynchronously, answer into the
            // server console like console commands do, and tell the caller.
            if (fresh != null && !fileIo) {
                // A fresh cache with no file work is answered at once on the calling thread.
                runHandler(handler, fresh, sender);
                return;
            }
            // Work deferred for such senders answers the server console instead of the original
            // sender.
            final CommandSender console = org.bukkit.Bukkit.getConsoleSender();
            if (fresh != null) {
                // file write off the command thread, progress-free
                reply(sender, m.get("sync-export"), Line.Tone.GRAY);
                platform.async(new Runnable() {
                    @Override
                    public void run() {
                        runHandler(handler, fresh, console);
                    }
                });
                return;
            }
            // Quiet, so the console gets no scan-started line; the calling sender is told
            // separately.
            startOrJoin(console, handler, /*quiet*/ true);
            reply(sender, m.get("sync-scan-started"), Line.Tone.GRAY);
            return;
        }

        if (fresh != null) {
            // Even with a cache, players and the console are served on an async task, so rendering
            // and file writes stay off the command thread.
            platform.async(new Runnable() {
                @Override
                public void run() {
                    runHandler(handler, fresh, sender);
                }
            });
            return;
        }
        startOrJoin(sender, handler, false);
    }

    private void startOrJoin(final CommandSender to, final Handler handler, boolean quiet) {
        Lang.Msg m = msg(to);
        synchronized (lock) {
            // The waiter is added under the lock, so it either joins a scan before that scan's
            // finisher drains the queue or starts a new one; it can't be lost between the two.
            waiting.add(new Waiter(to, handler));
            if (to instanceof Player) {
                progressViewers.add((Player) to);
            }
            // If a scan is already running this sender simply joins it, and the running scan's
            // finisher serves it too.
            if (runningCancel != null) {
                if (!quiet) {
                    reply(to, m.get("scan-already-running"), Line.Tone.GRAY);
                }
                return; // finisher will serve all waiters
            }
            if (!quiet) {
                reply(to, m.get("scan-started"), Line.Tone.GRAY);
            }
            // Each scan gets its own flag and latch; the finisher later compares the flag by
            // identity.
            final AtomicBoolean cancel = new AtomicBoolean();
            final java.util.concurrent.CountDownLatch done =
                    new java.util.concurrent.CountDownLatch(1);
            runningCancel = cancel;
            runningDone = done;

            final Scanner scanner = new Scanner(guard.root(),
                    getConfig().getInt("files-per-folder", 50),
                    getConfig().getInt("largest-files", 100),
                    cancel);
            final Lang.Msg log = lang.forDefault();
            // Clamped to at least one second, so a setting of 5 logs every 5000 ms; the
            // one-element array lets the inner class update the last log time.
            final long logEvery = Math.max(1, getConfig().getInt("progress-log-seconds", 5)) * 1000L;
            final long[] lastLog = { System.currentTimeMillis() };
            getLogger().info(log.get("log-scan-started", "path", guard.root()));
            // The repeating task only reads the Scanner's atomic counters, so it never waits on
            // the walk.
            final Platform.Task progress = platform.asyncRepeating(new Runnable() {
                @Override
                public void run() {
                    if (!active || cancel.get()) {
                        return;
                    }
                    final long files = scanner.scannedFiles.get();
                    final long bytes = scanner.scannedBytes.get();
                    // Each viewer gets the text in their own language, and the action bar is set
                    // on that player's thread.
                    for (final Player p : progressViewers) {
                        final String text = "⏳ " + msg(p).get("scan-progress",
                                "files", Format.num(files),
                                "size", Format.human(bytes, msg(p).units()));
                        platform.forPlayer(p, new Runnable() {
                            @Override
                            public void run() {
                                if (p.isOnline()) {
                                    ChatOut.actionBar(p, text);
                                }
                            }
                        });
                    }
                    // Long scans should also say something in the console/log.
                    long now = System.currentTimeMillis();
                    // The console/log line is throttled to once per logEvery, however often the
                    // task itself runs.
                    if (now - lastLog[0] >= logEvery) {
                        lastLog[0] = now;
                        getLogger().info(log.get("log-scan-progress",
                                "files", Format.num(files),
                                "size", Format.human(bytes, log.units())));
                    }
                }
            }, 1000L);
            platform.async(new Runnable() {
                @Override
                public void run() {
                    ScanResult r = null;
                    Throwable err = null;
                    try {
                        // Catching Throwable ensures that the waiters, the in-flight markers and
                        // the latch are always handled, even on failure.
                        r = scanner.scan();
                    } catch (Throwable t) {
                        err = t;
                    }
                    // Progress stops before the final messages, so no action bar can follow the
                    // result.
                    progress.cancel();
                    List<Waiter> ws;
                    synchronized (lock) {
                        // Cancelled results, and results that arrive after disable, never enter
                        // the cache.
                        if (r != null && !r.cancelled && active) {
                            cached = r; // keep for repeats even after a quiet /lorretor export
                        }
                        // The markers are cleared only if they still belong to this scan, so a
                        // scan started after a re-enable isn't marked as finished.
                        if (runningCancel == cancel) {
                            runningCancel = null;
                            runningDone = null;
                        }
                        // Waiters are copied under the lock but served outside it, so slow
                        // handlers don't block new commands.
                        ws = new ArrayList<>(waiting);
                        waiting.clear();
                    }
                    progressViewers.clear();
                    try {
                        // A cancelled scan sends nothing to its waiters.
                        if (r != null && r.cancelled) {
                            getLogger().info(log.get("log-scan-cancelled"));
                        } else if (r != null) {
                            getLogger().info(log.get("log-scan-finished",
                                    "files", Format.num(r.tree.fileCount),
                                    "size", Format.human(r.tree.size, log.units()),
                                    "ms", r.durationMillis,
                                    "errors", r.errors,
                                    "links", r.symlinks));
                            if (active) {
                                // Handlers run one after another on the scan's thread, each
                                // isolated by runHandler.
                                for (Waiter w : ws) {
                                    runHandler(w.handler, r, w.to);
                                }
                            }
                        } else {
                            // Reached only when the scan threw, so err is set; every waiter gets
                            // the scan-error line.
                            getLogger().warning("Scan failed: " + err);
                            for (Waiter w : ws) {
                                deliver(w.to, Collections.singletonList(Line.of(
                                        msg(w.to).get("scan-error", "error", String.valueOf(err)),
                                        Line.Tone.RED)));
                            }
                        }
                    } finally {
                        done.countDown(); // onDisable can now shut down cleanly
                    }
                }
            });
        }
    }

    // ---------------- output ----------------

    private void showTree(CommandSender to, ScanResult r, String rel, int depth, int top) {
        Lang.Msg m = msg(to);
        // Null when the scanned tree has no such folder, for example one created after the scan.
        Node node = r.tree.find(rel);
        if (node == null) {
            deliver(to, Collections.singletonList(
                    Line.of(m.get("folder-not-found", "path", rel), Line.Tone.RED)));
            return;
        }
        boolean rich = to instanceof Player;
        // At least 20 lines are allowed, whatever the config says.
        int maxLines = Math.max(20, rich
                ? getConfig().getInt("max-chat-lines", 250)
                : getConfig().getInt("max-console-lines", 1000));
        deliver(to, renderer(to).tree(r, rel, node, depth, top, maxLines,
                diskLine(m), System.currentTimeMillis()));
    }

    /** Writes a full text report of a folder into reports/ and tells the sender where. */
    private void export(CommandSender to, ScanResult r, String rel) throws IOException {
        Lang.Msg m = msg(to);
        Node node = r.tree.find(rel);
        if (node == null) {
            deliver(to, Collections.singletonList(
                    Line.of(m.get("folder-not-found", "path", rel), Line.Tone.RED)));
            return;
        }
        Glyphs g = getConfig().getBoolean("report-ascii-tree", false) ? Glyphs.ASCII : Glyphs.UNICODE;
        // A plain, non-rich renderer whose glyphs come from report-ascii-tree rather than from the
        // console setting.
        Renderer rd = new Renderer(m, g, false, "lorretor");

        Path dir = getDataFolder().toPath().toAbsolutePath().normalize().resolve("reports");
        Files.createDirectories(dir);
        Date now = new Date();
        // The file name comes from local time down to the second; a report written in the same
        // second gets -2, -3, ... so none overwrites another.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(now);
        Path file = dir.resolve("report-" + stamp + ".txt");
        OutputStream out = null;
        for (int n = 2; out == null; n++) {
            try {
                out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            } catch (FileAlreadyExistsException e) {
                file = dir.resolve("report-" + stamp + "-" + n + ".txt");
            }
        }

        String[] u = m.units();
        // The try/finally closes the writer even when a write fails; the IOException still reaches
        // runHandler, which reports it.
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        try {
            w.write(m.get("report-title",
                    "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)) + "\n");
            w.write(m.get("report-root", "path", r.root) + "\n");
            String disk = diskLine(m);
            if (disk != null) {
                w.write(disk + "\n");
            }
            w.write(m.get("report-folder",
                    "path", rd.display(rel), "size", Format.human(node.size, u),
                    "bytes", node.size, "files", Format.num(node.fileCount),
                    "dirs", Format.num(node.dirCount)) + "\n");
            w.write(m.get("report-scan",
                    "ms", r.durationMillis, "errors", r.errors, "links", r.symlinks) + "\n");
            // Explains the per-folder file cap, with a sample "more" line that uses the
            // placeholders N and "…".
            w.write(m.get("report-note",
                    "n", getConfig().getInt("files-per-folder", 50),
                    "more", g.ellipsis + " " + m.get("more", "count", "N", "size", "…")) + "\n\n");

            // the full tree below the folder
            for (Line l : rd.fullTree(node, rel)) {
                w.write(l.plain());
                w.write('\n');
            }

            w.write("\n" + m.get("report-largest") + "\n");
            int i = 0;
            for (ScanResult.FileEntry e : r.largestFiles) {
                // A four-wide index and a ten-wide, right-aligned size, followed by the path;
                // Locale.ROOT keeps the digits locale-independent.
                w.write(String.format(Locale.ROOT, "%4d. %10s  %s%n",
                        ++i, Format.human(e.size, u), e.path));
            }
        } finally {
            w.close();
        }

        // Shown relative to the scan root, with forward slashes on every platform.
        String shown = guard.root().relativize(file).toString().replace('\\', '/');
        getLogger().info(lang.forDefault().get("log-report", "path", file));
        // The console sender already sees the log line, so it gets no second message.
        if (to instanceof ConsoleCommandSender) {
            return; // the log line above already said it
        }
        Line l = Line.of(m.get("export-done"), Line.Tone.GREEN)
                .add(shown, Line.Tone.WHITE);
        if (to instanceof Player) {
            // Only players get the copy-to-clipboard action on the path.
            l.copy(shown, m.get("export-copy-hover"));
        }
        l.add(" (" + Format.human(Files.size(file), u) + ")", Line.Tone.GRAY);
        deliver(to, Collections.singletonList(l));
    }

    // ---------------- tab completion ----------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> res = new ArrayList<>();
        // Suggests nothing while inactive, to unpermitted senders, or with no arguments.
        if (!active || !sender.hasPermission(PERM) || args.length == 0) {
            return res;
        }
        String cur = args[args.length - 1];
        // A path is expected as the first argument, or as the second one after "export".
        boolean pathPos = args.length == 1
                || (args.length == 2 && args[0].equalsIgnoreCase("export"));
        if (args.length == 1) {
            for (String s : new String[] { "files", "export", "status", "help", "reload", "-r" }) {
                if (s.startsWith(cur.toLowerCase(Locale.ROOT))) {
                    res.add(s);
                }
            }
        }
        // Folder suggestions come only from the cache; tab completion never starts a scan.
        if (pathPos) {
            ScanResult r;
            synchronized (lock) {
                r = cached;
            }
            if (r != null) {
                String c = cur.replace('\\', '/');
                // Splits at the last slash, so "plugins/wo" looks in "plugins" for child folders
                // starting with "wo" and suggests "plugins/world_data/".
                int slash = c.lastIndexOf('/');
                String parent = slash < 0 ? "" : c.substring(0, slash);
                String prefix = (slash < 0 ? c : c.substring(slash + 1)).toLowerCase(Locale.ROOT);
                Node n = r.tree.find(parent);
                if (n != null) {
                    for (Node k : n.children) {
                        if (k.dir && k.name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                            res.add((parent.isEmpty() ? "" : parent + "/") + k.name + "/");
                            // Stops once the list holds more than 60 entries.
                            if (res.size() > 60) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return res;
    }
}
