/*
 * Carries one scan's output in final fields: the root path, the aggregated tree, timing, error and
 * symlink counts, the largest-files list and the cancel state.
 */
package dev.lorretor.scan;

import java.nio.file.Path;
import java.util.List;

/** What a scan produced. */
public final class ScanResult {
    public final Path root;
    public final Node tree;
    /**
     * The wall-clock end time; the footer subtracts it from the current time to show the scan's
     * age.
     */
    public final long finishedAtMillis;
    public final long durationMillis;
    public final long errors;
    public final long symlinks;
    /** The largest files of the whole tree, biggest first. */
    public final List<FileEntry> largestFiles;
    /**
     * Holds the cancel flag's value when the scan returned.
     */
    public final boolean cancelled;

    public ScanResult(Path root, Node tree, long finishedAtMillis, long durationMillis,
                      long errors, long symlinks, List<FileEntry> largestFiles, boolean cancelled) {
        this.root = root;
        this.tree = tree;
        this.finishedAtMillis = finishedAtMillis;
        this.durationMillis = durationMillis;
        this.errors = errors;
        this.symlinks = symlinks;
        this.largestFiles = largestFiles;
        this.cancelled = cancelled;
    }

    /**
     * One entry of largestFiles, holding a path relative to the root and a size in bytes.
     */
    public static final class FileEntry {
        /** '/'-separated path relative to the scan root */
        public final String path;
        public final long size;

        public FileEntry(String path, long size) {
            this.path = path;
            this.size = size;
        }
    }
}
