/*
 * Walks a root with Files.walkFileTree and builds the Node tree bottom-up. preVisitDirectory
 * pushes a node and an empty file list, and visitFile adds each file to that list and to the
 * directory's totals. postVisitDirectory pops both, keeps only the largest filesPerFolder files as
 * children, and folds the finished directory into its parent. A bounded min-heap collects the
 * largest files of the whole tree. The shared cancel flag is checked in every callback, while
 * scannedFiles and scannedBytes can be read from another thread during the walk.
 */
package dev.lorretor.scan;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Filesystem walker. Explicit stack (no recursion), so a tree thousands of
 * directories deep cannot overflow the thread stack, and symbolic links are
 * never followed, so a cycle cannot spin forever.
 */
public final class Scanner {

    /** Progress counters, updated live while the scan runs. */
    public final AtomicLong scannedFiles = new AtomicLong();
    public final AtomicLong scannedBytes = new AtomicLong();

    private final Path root;
    private final int filesPerFolder;
    private final int largestFilesLimit;
    private final AtomicBoolean cancel;

    public Scanner(Path root, int filesPerFolder, int largestFilesLimit, AtomicBoolean cancel) {
        this.root = root;
        // Negative values become 0, and at 0 every file goes into the hidden counts.
        this.filesPerFolder = Math.max(0, filesPerFolder);
        // With at least 1, largest.peek() is only read once the heap holds an entry, so it never
        // returns null.
        this.largestFilesLimit = Math.max(1, largestFilesLimit);
        this.cancel = cancel;
    }

    public ScanResult scan() throws IOException {
        long start = System.currentTimeMillis();
        Visitor v = new Visitor();
        Files.walkFileTree(root, v);

        // If the walk ends by TERMINATE, no later callback runs, so the root's postVisitDirectory
        // is skipped and result stays null. The same happens when the root is a plain file. In
        // both cases an empty "." directory is returned.
        Node tree = v.result != null ? v.result : new Node(".", true);
        // The heap iterates in no defined order, so its entries are copied out and sorted largest
        // first.
        List<ScanResult.FileEntry> largest = new ArrayList<ScanResult.FileEntry>(v.largest);
        Collections.sort(largest, new Comparator<ScanResult.FileEntry>() {
            @Override public int compare(ScanResult.FileEntry a, ScanResult.FileEntry b) {
                return Long.compare(b.size, a.size);
            }
        });

        long end = System.currentTimeMillis();
        return new ScanResult(root, tree, end, end - start, v.errors, v.symlinks,
                largest, cancel.get());
    }

    private final class Visitor implements FileVisitor<Path> {
        /**
         * dirs and files are pushed and popped together, so files.peek() is always the pending
         * file list of dirs.peek().
         */
        final Deque<Node> dirs = new ArrayDeque<Node>();
        final Deque<List<Node>> files = new ArrayDeque<List<Node>>();
        /**
         * This is a min-heap on size, so its head is the smallest kept entry and the first one
         * evicted.
         */
        final PriorityQueue<ScanResult.FileEntry> largest = new PriorityQueue<ScanResult.FileEntry>(16,
                new Comparator<ScanResult.FileEntry>() {
                    @Override public int compare(ScanResult.FileEntry a, ScanResult.FileEntry b) {
                        return Long.compare(a.size, b.size);
                    }
                });
        Node result;
        long errors;
        long symlinks;

        @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            if (cancel.get()) return FileVisitResult.TERMINATE;
            // The root, seen while dirs is empty, is always entered. Deeper links and "other"
            // entries are counted in symlinks and their subtrees skipped.
            if (!dirs.isEmpty() && (attrs.isSymbolicLink() || attrs.isOther()
                    || Files.isSymbolicLink(dir))) {
                symlinks++;
                return FileVisitResult.SKIP_SUBTREE;
            }
            Path fn = dir.getFileName();
            // The root is always named ".", the same name as the placeholder built in scan.
            dirs.push(new Node(dirs.isEmpty() || fn == null ? "." : fn.toString(), true));
            files.push(new ArrayList<Node>());
            return FileVisitResult.CONTINUE;
        }

        @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            if (cancel.get()) return FileVisitResult.TERMINATE;
            // Links reported here are counted but never sized or added to the tree.
            if (attrs.isSymbolicLink()) {
                symlinks++;
                return FileVisitResult.CONTINUE;
            }
            Node parent = dirs.peek();
            // No open directory exists only when the root itself is a file, and that file is
            // ignored.
            if (parent == null) return FileVisitResult.CONTINUE;

            long size = attrs.size();
            Node f = new Node(file.getFileName().toString(), false);
            f.size = size;
            f.fileCount = 1;
            files.peek().add(f);

            parent.size += size;
            parent.fileCount++;
            scannedFiles.incrementAndGet();
            scannedBytes.addAndGet(size);

            // For example, with a limit of 3 and a heap holding 10, 20 and 30, a file of 25 is
            // added and 10 is polled, leaving 20, 25 and 30. A file equal to the head is not
            // added, so the earlier one of a tie is kept.
            if (largest.size() < largestFilesLimit || largest.peek().size < size) {
                largest.add(new ScanResult.FileEntry(
                        root.relativize(file).toString().replace('\\', '/'), size));
                if (largest.size() > largestFilesLimit) largest.poll();
            }
            return FileVisitResult.CONTINUE;
        }

        @Override public FileVisitResult visitFileFailed(Path file, IOException exc) {
            // unreadable entry (permissions, race with a delete): count it, keep going
            errors++;
            return cancel.get() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
        }

        @Override public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            // exc is the error that cut this directory short; the partial sum is kept
            if (exc != null) errors++;
            Node n = dirs.pop();
            List<Node> fl = files.pop();
            // Sorting before the cut keeps the largest files. For example, with filesPerFolder 2
            // and files of 5, 9 and 1 bytes, 9 and 5 are kept and one file of 1 byte is hidden.
            Collections.sort(fl, Node.BY_SIZE_DESC);
            for (int i = 0; i < fl.size(); i++) {
                Node f = fl.get(i);
                if (i < filesPerFolder) {
                    n.children.add(f);
                } else {
                    n.hiddenFiles++;
                    n.hiddenFilesSize += f.size;
                }
            }
            // children now holds the subdirectories added by their own postVisitDirectory plus the
            // kept files, and this sort merges them into one largest-first order.
            Collections.sort(n.children, Node.BY_SIZE_DESC);
            ((ArrayList<?>) n.children).trimToSize();

            Node parent = dirs.peek();
            // An empty stack means n is the root, so it becomes the result.
            if (parent == null) {
                result = n;
            } else {
                parent.children.add(n);
                parent.size += n.size;
                parent.fileCount += n.fileCount;
                // The +1 counts n itself, so a parent's dirCount includes every nested directory.
                parent.dirCount += n.dirCount + 1;
            }
            return cancel.get() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
        }
    }
}
