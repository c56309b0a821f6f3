package dev.lorretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of LorreTor, each run as its users run it: typed at the stand-in server's console. */
class JobsIT {
    /**
     * Being static, this folder is shared by all the tests of the class, so the tree that bigTree
     * builds for the first caller is reused by the later ones.
     */
    @TempDir
    static Path big;

    /** A server folder of 100 000 files, whose scan lasts; made once for the tests that need one. */
    static synchronized Path bigTree() throws Exception {
        // d0 existing stands for the whole tree being built; synchronized keeps two callers from
        // building it at the same time.
        if (!Files.exists(big.resolve("d0"))) {
            // 200 folders of 500 empty files give 100 000 files of 0 bytes, which is why the
            // progress lines below show "0 B".
            for (int d = 0; d < 200; d++) {
                Path dir = Files.createDirectories(big.resolve("d" + d));
                for (int f = 0; f < 500; f++) {
                    Files.createFile(dir.resolve("f" + f));
                }
            }
            // Progress every second makes the long scan report while it runs, which
            // playersWaitingOnAScanSeeItsProgress matches.
            config(big, "progress-log-seconds: 1\n");
        }
        return big;
    }

    static void config(Path dir, String text) throws Exception {
        Files.createDirectories(dir.resolve("plugins/LorreTor"));
        Files.writeString(dir.resolve("plugins/LorreTor/config.yml"), text);
    }

    static void edit(Path file, String regex, String replacement) throws Exception {
        // replaceAll reads regex as a regular expression and replacement as a replacement pattern,
        // so a $ or \ in replacement is not taken literally.
        Files.writeString(file, Files.readString(file).replaceAll(regex, replacement));
    }

    @Test
    void startWritesTheFilesAndLaterMergesMissingKeys(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugins/LorreTor");
        try (StandIn s = new StandIn(dir)) {
            // The first start writes config.yml and the language files, which the next lines then
            // change.
            assertTrue(s.startup.contains("[LorreTor] Platform: StandIn 1.0.0\n"), s.startup);
            assertTrue(s.startup.contains("[LorreTor] Scan root: " + dir.toRealPath()), s.startup);
        }
        assertTrue(Files.exists(data.resolve("lang/en.yml")) && Files.exists(data.resolve("lang/ru.yml")));
        Path config = data.resolve("config.yml");
        // Dropping largest-files and lowering config-version to 1 makes the next start see an
        // outdated file with one missing key; the edited default-language line, with its own
        // comment, must survive the merge.
        edit(config, "(?m)^largest-files: 100\n", "");
        edit(config, "config-version: 2", "config-version: 1");
        edit(config, "default-language: en", "default-language: de # mine");
        // The de file holds only status-idle, so the status answer below mixes its German text
        // with English for the key it lacks.
        Files.writeString(data.resolve("lang/de.yml"), "status-idle: \"Kein Scan läuft.\"\n");
        try (StandIn s = new StandIn(dir)) {
            assertTrue(s.startup.contains("config.yml: +[largest-files]"), s.startup);
            assertTrue(s.run("lorretor status", "cached").endsWith("Kein Scan läuft. No scan is cached."));
        }
        String merged = Files.readString(config);
        assertTrue(merged.contains("config-version: 2\n"), merged);
        assertTrue(merged.contains("default-language: de # mine\n"), merged);
        // The missing key is appended at the end of the file, together with its comment from the
        // defaults.
        assertTrue(merged.endsWith("\n# Largest files of the whole server folder kept for /lorretor files.\n"
                + "largest-files: 100\n"), merged);
        // The file as it stood before the merge is kept as config.yml.bak.
        assertTrue(Files.readString(data.resolve("config.yml.bak")).contains("config-version: 1\n"));
    }

    @Test
    void treeShowsFoldersLargestFirstWithTheirShares(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(StandIn.tree(dir))) {
            // Path world, depth 2, top 1: each folder shows its largest entry and sums the rest
            // into "... 1 more". Sizes are 1024-based (10000 B is 9.8 KB), and shares are of the
            // parent: 6000 of region's 9000 is 66.7%, and region's 9000 of world's 10000 is 90.0%.
            String out = s.run("lorretor world 2 1", "Rescan:");
            assertTrue(out.contains("== world/  9.8 KB, 3 files, 1 folders\nDisk: "), out);
            assertTrue(out.contains(" free\n"
                    + "+- region/  8.8 KB (90.0%)  2 files\n"
                    + "|  +- r.0.0.mca  5.9 KB (66.7%)\n"
                    + "|  \\- ... 1 more, 2.9 KB, 33.3%\n"
                    + "\\- ... 1 more, 1000 B, 10.0%\n"
                    + "Scanned 0 s ago in "), out);
            assertTrue(out.endsWith("Rescan: /lorretor world/ -r   Export: /lorretor export world/"), out);
            s.send("op Steve");
            out = s.run("as Steve lorretor world 1 5", "[Rescan]");
            assertTrue(out.contains("[Steve] ━━ world/  9.8 KB, 3 files, 1 folders  [Up] {RUN_COMMAND /lorretor ./ 1 5}"), out);
            assertTrue(out.contains("[Steve] ├─ region/ {RUN_COMMAND /lorretor world/region/ 1 5} {hover Open world/region/}"
                    + "  8.8 KB (90.0%)  2 files\n[Steve] └─ level.dat  1000 B (10.0%)\n"), out);
            assertTrue(out.contains("[Rescan] {RUN_COMMAND /lorretor world/ -r} {hover Scan the server folder again} "
                    + "[Export] {RUN_COMMAND /lorretor export world/}"), out);
        }
    }

    @Test
    void filesListsTheLargestAndSaysWhenFewerAreKept(@TempDir Path dir) throws Exception {
        // largest-files: 2 keeps only two files, so asking for 5 gives 2 of the 9 together with a
        // note.
        config(StandIn.tree(dir), "largest-files: 2\n");
        try (StandIn s = new StandIn(dir)) {
            String out = s.run("lorretor files 5", "Rescan:");
            assertTrue(out.contains("== Largest 2 of 9 files ("), out);
            assertTrue(out.contains("B  plugins/LorreTor.jar\n  2. 5.9 KB  world/region/r.0.0.mca\n"
                    + "Only the 2 largest files are kept (largest-files in config.yml).\n"), out);
        }
    }

    @Test
    void commandWordsNumbersAndTheRescanFlagAreParsed(@TempDir Path dir) throws Exception {
        StandIn.file(StandIn.tree(dir).resolve("my world/a.dat"), 10);
        config(dir, "largest-files: 2\n");
        try (StandIn s = new StandIn(dir)) {
            s.run("lorretor", "Rescan:");
            s.send("op Steve");
            // -r is found among the other words and forces a rescan; depth 99 and top 0 come back
            // in the links as 20 and 1, the clamped values.
            String out = s.run("as Steve lorretor world -r 99 0", "[Rescan]");
            assertTrue(out.contains("[Steve] Scanning the server folder..."), out);
            assertTrue(out.contains("region/ {RUN_COMMAND /lorretor world/region/ 20 1}"), out);
            assertTrue(out.contains("[Steve] └─ … 1 more, 1000 B, 10.0%"), out);
            // A path with a space is taken whole, and the trailing number is still read as the
            // depth.
            assertTrue(s.run("lorretor my world 1", "Rescan:").contains("== my world/  10 B, 1 files, 0 folders"));
            // With a non-number n the list and the note for the two kept files still appear; with
            // -5 one file is listed and no note is shown.
            assertTrue(s.run("lorretor files x", "Rescan:").contains("Only the 2 largest files are kept"));
            out = s.run("lorretor files -5", "Rescan:");
            assertTrue(out.contains("== Largest 1 of ") && !out.contains("Only the"), out);
        }
    }

    @Test
    void exportWritesTheWholeTreeToAReport(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(StandIn.tree(dir))) {
            String out = s.run("lorretor export world", "Report written: ");
            // 16 is the length of "Report written: ", so the rest of the line is the report path.
            Path report = Paths.get(out.substring(out.lastIndexOf("Report written: ") + 16));
            assertEquals(dir.toRealPath().resolve("plugins/LorreTor/reports"), report.getParent());
            assertTrue(report.getFileName().toString().matches("report-\\d{8}-\\d{6}\\.txt"), out);
            String text = Files.readString(report);
            assertTrue(text.startsWith("LorreTor disk usage report, "), text);
            assertTrue(text.contains("\nDisk: "), text);
            assertTrue(text.contains("Folder: world/  9.8 KB (10000 bytes), 3 files, 1 folders\n"), text);
            // The report has no top limit, so r.0.1.mca appears by name where the chat tree summed
            // it up.
            assertTrue(text.contains("\n├─ region/  8.8 KB (90.0%)  2 files\n│  ├─ r.0.0.mca  5.9 KB (66.7%)\n"
                    + "│  └─ r.0.1.mca  2.9 KB (33.3%)\n└─ level.dat  1000 B (10.0%)\n"), text);
            assertTrue(text.contains("\nLargest files:\n   1. "), text);
            s.send("op Steve");
            // A player gets a path relative to the server folder and a copy-to-clipboard action.
            out = s.run("as Steve lorretor export", "[Steve]");
            assertTrue(out.matches("(?s).*\\[Steve] Report written: plugins/LorreTor/reports/report-[-\\d]+\\.txt "
                    + "\\{COPY_TO_CLIPBOARD plugins/LorreTor/reports/report-[-\\d]+\\.txt} .*"), out);
        }
    }

    @Test
    void statusTellsTheCachedScan(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(StandIn.tree(dir))) {
            assertTrue(s.run("lorretor status", "cached").endsWith("No scan is running. No scan is cached."));
            s.run("lorretor", "Rescan:");
            assertTrue(s.run("lorretor status", "Last scan").matches("No scan is running\\. Last scan \\d s ago: "
                    + "[\\d.]+ KB in 8 files\\."));
        }
    }

    @Test
    void reloadMergesAndReadsTheFilesAgain(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            Path config = dir.resolve("plugins/LorreTor/config.yml");
            edit(config, "(?m)^cache-minutes: 5\n", "");
            edit(config, "default-language: en", "default-language: ru");
            // reload puts the removed cache-minutes back and switches the console answers to
            // Russian without a restart.
            assertTrue(s.run("lorretor reload", "перезагружены").endsWith("Настройки и языки перезагружены."));
            assertTrue(Files.readString(config).contains("\ncache-minutes: 5\n"));
        }
    }

    @Test
    void helpListsTheCommands(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            String out = s.run("lorretor ?", "Add -r");
            assertTrue(out.startsWith("LorreTor: where the disk space of the server folder goes\n"
                    + "lorretor [path] [depth] [top] - folder tree, largest first\n"
                    + "lorretor files [n] - the n largest files\n"), out);
        }
    }

    @Test
    void commandsShareOneScanAndReuseIt() throws Exception {
        try (StandIn s = new StandIn(bigTree())) {
            s.send("lorretor files 1");
            s.send("lorretor status");
            // files and status are sent without waiting, so the tree request joins the scan
            // already running; the second await collects the answer that comes after the first
            // "Rescan:".
            String out = s.run("lorretor d0 1 1", "Rescan:") + s.await("Rescan:");
            assertTrue(out.contains("A scan is running. No scan is cached."), out);
            assertTrue(out.contains("A scan is already running; you get the answer when it ends."), out);
            // Splitting into two parts means one "Scanning" line, so the three commands shared a
            // single scan.
            assertEquals(2, out.split("\\[LorreTor] Scanning ").length, out);
            // A repeat answers from the cached scan, while -r starts a new one.
            assertFalse(s.run("lorretor files 1", "Rescan:").contains("Scanning"));
            assertTrue(s.run("lorretor files -r 1", "Rescan:").contains("[LorreTor] Scanning "));
        }
    }

    @Test
    void playersWaitingOnAScanSeeItsProgress() throws Exception {
        // -Xint runs the child JVM without the JIT, slowing the scan so that progress appears
        // before it ends.
        try (StandIn s = new StandIn(bigTree(), "-Xint")) {
            s.send("op Steve");
            String out = s.run("as Steve lorretor files 1", "Scan finished");
            assertTrue(out.matches("(?s).*\\n\\[Steve action bar] ⏳ Scanning: [\\d ]+ files, 0 B\\n.*"), out);
            assertTrue(out.matches("(?s).*\\n\\[INFO] \\[LorreTor] Scan progress: [\\d ]+ files, 0 B\\n.*"), out);
        }
    }

    @Test
    void pathsOutsideOrUnusableOrUnscannedAreRefused(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(StandIn.tree(dir))) {
            assertEquals("That path leaves the server folder.", s.run("lorretor ../..", "leaves"));
            // The NUL character makes the text unusable as a path, which is a different refusal
            // from leaving the folder.
            assertEquals("Not a usable path: a\0b", s.run("lorretor export a\0b", "usable"));
            assertTrue(s.run("lorretor nowhere", "no folder")
                    .endsWith("The scan holds no folder nowhere (add -r if it is new)."));
        }
    }

    @Test
    void sendersWithoutThePermissionAreRefused(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(dir)) {
            // Alex is never made op, so both the command and its tab completion are refused.
            assertEquals("[Alex] You don't have permission to use this command.", s.run("as Alex lorretor", "[Alex]"));
            assertEquals("[Alex] Tab: []", s.run("as Alex tab lorretor ", "[Alex]"));
        }
    }

    @Test
    void tabCompletesSubCommandsAndCachedFolders(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(StandIn.tree(dir))) {
            // Before any scan only sub-commands and -r are offered; afterwards the root's cached
            // folders follow, and "world/" completes only to its subfolder.
            assertEquals("Tab: [files, export, status, help, reload, -r]", s.run("tab lorretor ", "Tab:"));
            assertTrue(s.run("lorretor status", "cached").endsWith("No scan is cached."));
            s.run("lorretor", "Rescan:");
            assertEquals("Tab: [files, export, status, help, reload, -r, plugins/, world/, logs/]",
                    s.run("tab lorretor ", "Tab:"));
            assertEquals("Tab: [world/region/]", s.run("tab lorretor export world/", "Tab:"));
        }
    }

    @Test
    void playersGetTheirClientLanguageOrTheFixedOne(@TempDir Path dir) throws Exception {
        config(dir, "default-language: auto\n");
        // -Duser.language=ru makes the server's locale Russian, which default-language: auto
        // follows for the console; Ivan@ru_ru is a player with that client locale, while Steve
        // without one gets English.
        try (StandIn s = new StandIn(dir, "-Duser.language=ru")) {
            assertTrue(s.startup.contains("[LorreTor] Платформа: StandIn"), s.startup);
            s.send("op Ivan");
            s.run("op Steve", "Made Steve");
            assertEquals("[Ivan] Сканирование не идёт. Сохранённого сканирования нет.",
                    s.run("as Ivan@ru_ru lorretor status", "[Ivan]"));
            assertEquals("[Steve] No scan is running. No scan is cached.", s.run("as Steve lorretor status", "[Steve]"));
            edit(dir.resolve("plugins/LorreTor/config.yml"), "(?m)^language: auto", "language: en");
            s.run("lorretor reload", "перезагружены");
            // After the edit and reload Ivan gets English despite his ru_ru client.
            assertEquals("[Ivan] No scan is running. No scan is cached.", s.run("as Ivan lorretor status", "[Ivan]"));
        }
    }

    @Test
    void aliasesActAsTheCommandAndTakenOnesAreLogged(@TempDir Path dir) throws Exception {
        // /stop is the server's own command, so that alias is taken and logged, while du works as
        // the command and keeps its permission.
        config(StandIn.tree(dir), "command-aliases: [du, stop]\n");
        try (StandIn s = new StandIn(dir)) {
            assertTrue(s.startup.contains("[WARNING] [LorreTor] Command alias /stop is taken by another command"));
            assertFalse(s.startup.contains("/du is taken"), s.startup);
            assertTrue(s.run("du world 1", "Rescan:").contains("== world/  9.8 KB, 3 files, 1 folders\n"));
            assertEquals("[Alex] You don't have permission to use this command.", s.run("as Alex du", "[Alex]"));
        }
    }

    @Test
    void sendersThatCannotWaitGetTheAnswerOnTheConsole(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(StandIn.tree(dir))) {
            // An rcon sender cannot wait for a scan, so it gets a notice and the tree goes to the
            // console; the second call answers it directly from the cache.
            String out = s.run("rcon lorretor world 1", "Rescan:");
            assertTrue(out.contains("[rcon] Scan started; the answer goes to the server console.\n"), out);
            assertTrue(out.contains("\n== world/  9.8 KB"), out);
            assertTrue(s.run("rcon lorretor world 1", "Rescan:").startsWith("[rcon] == world/  9.8 KB"));
            out = s.run("rcon lorretor export", "Report written: ");
            assertTrue(out.startsWith("[rcon] Writing the report; its path goes to the server log.\n"), out);
        }
    }

    @Test
    void stopCancelsTheScanAndNothingIsSentAfter() throws Exception {
        try (StandIn s = new StandIn(bigTree())) {
            // The long scan is started without waiting, so the stop below lands while it runs; it
            // is cancelled and no result is sent.
            s.send("lorretor");
            String out = s.run("stop", "Stopped");
            assertTrue(out.contains("[LorreTor] Scan cancelled\n"), out);
            assertFalse(out.contains("Rescan:"), out);
        }
    }

    @Test
    void foliaSchedulersCarryTheWorkOnFolia(@TempDir Path dir) throws Exception {
        try (StandIn s = new StandIn(StandIn.tree(dir), "-Dstandin.folia=true")) {
            assertTrue(s.startup.contains("[LorreTor] Platform: StandIn 1.0.0 (Folia schedulers)\n"), s.startup);
            s.send("op Steve");
            assertTrue(s.run("as Steve lorretor world 1", "[Rescan]").contains("[Steve] ━━ world/  9.8 KB"));
        }
    }
}
