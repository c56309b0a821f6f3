package dev.lorretor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in server of stubs/ started in a server folder with target/LorreTor.jar in its
 * plugins/, and its console: lines typed on its input, its output read back in order.
 */
final class StandIn implements AutoCloseable {
    private final Process process;
    private final Writer console;
    private final List<String> out = new ArrayList<>();
    private int seen;
    /** The output of the start, up to the "Done" line. */
    final String startup;

    StandIn(Path dir, String... jvmArgs) throws Exception {
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Paths.get("target/LorreTor.jar"), dir.resolve("plugins/LorreTor.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.add("-jar");
        cmd.add(Paths.get("stubs/target/standin-server.jar").toAbsolutePath().toString());
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    synchronized (out) {
                        out.add(l);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        startup = await("Done");
    }

    /** Small server folder: world/ of 10000 bytes (region/ 9000 of it) and logs/ of 2000. */
    static Path tree(Path dir) throws IOException {
        file(dir.resolve("world/region/r.0.0.mca"), 6000);
        file(dir.resolve("world/region/r.0.1.mca"), 3000);
        file(dir.resolve("world/level.dat"), 1000);
        file(dir.resolve("logs/latest.log"), 2000);
        return dir;
    }

    static void file(Path f, int size) throws IOException {
        Files.createDirectories(f.getParent());
        Files.write(f, new byte[size]);
    }

    /** Types {@code line} and returns the output up to the first line then containing {@code until}. */
    String run(String line, String until) throws Exception {
        send(line);
        return await(until);
    }

    void send(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** The output after the last call, up to the first line containing {@code text}. */
    String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            synchronized (out) {
                for (int i = seen; i < out.size(); i++) {
                    if (out.get(i).contains(text)) {
                        String s = String.join("\n", out.subList(seen, i + 1));
                        seen = i + 1;
                        return s;
                    }
                }
            }
            Thread.sleep(20);
        }
        synchronized (out) {
            throw new AssertionError("No line with \"" + text + "\" in:\n" + String.join("\n", out));
        }
    }

    @Override
    public void close() throws Exception {
        try {
            send("stop");
        } catch (IOException ignored) {
        }
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
