/*
 * Builds small folders in a temp directory, scans them with Scanner and checks the ScanResult:
 * sizes and counts summed up the tree, children ordered largest first, per-folder and global caps
 * on kept files, links counted but not followed, and the cancel flag.
 */
package dev.lorretor.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScannerTest {
    @TempDir
    Path dir;

    private void file(String rel, int size) throws Exception {
        Files.createDirectories(dir.resolve(rel).getParent());
        Files.write(dir.resolve(rel), new byte[size]);
    }

    @Test
    void foldersKeepTheirLargestFilesAndCountTheRest() throws Exception {
        file("a/x", 5);
        file("a/y", 9);
        file("a/z", 1);
        file("a/b/w", 2);
        file("c", 20);
        // The results show 2 files kept per folder and 3 in the global list. In a, y (9) and x (5)
        // stay, z (1) becomes the hidden count, and folder b (2) is still listed. a.size is
        // 5+9+1+2 = 17 and its fileCount of 4 includes b/w.
        ScanResult r = new Scanner(dir, 2, 3, new AtomicBoolean()).scan();
        Node a = r.tree.find("a");
        assertEquals(List.of("y", "x", "b"), names(a.children));
        assertEquals(1, a.hiddenFiles);
        assertEquals(1, a.hiddenFilesSize);
        assertEquals(17, a.size);
        assertEquals(4, a.fileCount);
        // The root holds c (20) and a (17), 37 in all, and dirCount 2 counts both a and a/b.
        assertEquals(List.of("c", "a"), names(r.tree.children));
        assertEquals(37, r.tree.size);
        assertEquals(2, r.tree.dirCount);
        List<String> largest = new ArrayList<>();
        r.largestFiles.forEach(e -> largest.add(e.path + "=" + e.size));
        assertEquals(List.of("c=20", "a/y=9", "a/x=5"), largest);
    }

    @Test
    void linksAreCountedButNotFollowed() throws Exception {
        file("d/f", 10);
        // to-d and to-f count as two links, yet neither appears as a child or adds to the 10 bytes
        // of d/f.
        Files.createSymbolicLink(dir.resolve("to-d"), dir.resolve("d"));
        Files.createSymbolicLink(dir.resolve("to-f"), dir.resolve("d/f"));
        ScanResult r = new Scanner(dir, 50, 100, new AtomicBoolean()).scan();
        assertEquals(2, r.symlinks);
        assertEquals(10, r.tree.size);
        assertEquals(List.of("d"), names(r.tree.children));
    }

    @Test
    void aCancelledScanSaysSo() throws Exception {
        file("f", 10);
        // The flag is already set before scan starts, so the result is marked cancelled and holds
        // no size.
        ScanResult r = new Scanner(dir, 50, 100, new AtomicBoolean(true)).scan();
        assertTrue(r.cancelled);
        assertEquals(0, r.tree.size);
    }

    private static List<String> names(List<Node> nodes) {
        List<String> out = new ArrayList<>();
        nodes.forEach(n -> out.add(n.name));
        return out;
    }
}
