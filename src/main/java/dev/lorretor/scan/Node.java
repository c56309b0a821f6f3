/*
 * Holds one file or directory of the scanned tree along with totals for its whole subtree. Only
 * directory nodes keep a children list; file nodes have null. find walks a '/'-separated path
 * through child directories alone, so a path that names a file returns null. BY_SIZE_DESC gives
 * the largest-first order used to sort children.
 */
package dev.lorretor.scan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Aggregate node of the scanned tree (one file or one directory). */
public final class Node {
    public final String name;
    public final boolean dir;
    /** total size of the subtree in bytes */
    public long size;
    /** number of files inside, including this one if it is a file */
    public long fileCount;
    /** number of subdirectories inside (excluding this one) */
    public long dirCount;
    /** child directories and the largest files of this directory; null for files */
    public List<Node> children;
    /** files collapsed out of {@link #children} because there were too many of them */
    public long hiddenFiles;
    public long hiddenFilesSize;

    public Node(String name, boolean dir) {
        this.name = name;
        this.dir = dir;
        // Only directories get a list, so any code that reads children must first check dir or
        // null.
        if (dir) children = new ArrayList<>();
    }

    /** Exact child directory first, then a case-insensitive one ({@code pkg} finds {@code Pkg}). */
    public Node child(String name) {
        if (children == null) return null;
        for (Node c : children) if (c.dir && c.name.equals(name)) return c;
        for (Node c : children) if (c.dir && c.name.equalsIgnoreCase(name)) return c;
        return null;
    }

    public Node find(String rel) {
        Node n = this;
        // A null or empty path resolves to this node itself.
        if (rel == null || rel.isEmpty()) return n;
        for (String part : rel.split("/")) {
            // Empty segments from leading, trailing or doubled slashes are skipped, so "a//b/"
            // resolves the same as "a/b".
            if (part.isEmpty()) continue;
            n = n.child(part);
            if (n == null) return null;
        }
        return n;
    }

    public static final Comparator<Node> BY_SIZE_DESC = new Comparator<Node>() {
        @Override public int compare(Node a, Node b) {
            // The arguments are swapped to sort descending, and Long.compare avoids the overflow
            // that subtracting two sizes could cause.
            return Long.compare(b.size, a.size);
        }
    };
}
