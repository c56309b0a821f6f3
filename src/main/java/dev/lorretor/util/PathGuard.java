/*
 * Keeps user-entered paths inside a fixed root. The constructor makes the root absolute and
 * normalized once, and resolve turns any argument into a root-relative string or reports it as
 * invalid or outside. Callers must check ok() before using rel, and can read outside and invalid
 * to tell the two failures apart.
 */
package dev.lorretor.util;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Validates and normalizes a user-supplied relative path inside the root, so that
 * paths reaching outside the root (e.g. "../../etc") are rejected.
 *
 * The argument is resolved against the root and re-normalized: if the result lies outside
 * the root, or the argument is not a valid path, {@link Resolved#ok()} is false. On success
 * {@link Resolved#rel} is the normalized relative path (empty = root).
 */
public final class PathGuard {

    /** Outcome of {@link #resolve(String)}. */
    public static final class Resolved {
        /** Normalized path relative to the root, or {@code null} if the request is invalid. */
        public final String rel;
        /** True when the path was valid but resolved outside the root (a traversal attempt). */
        public final boolean outside;
        /** True when the argument was not a valid path at all. */
        public final boolean invalid;

        private Resolved(String rel, boolean outside, boolean invalid) {
            this.rel = rel;
            this.outside = outside;
            this.invalid = invalid;
        }

        public boolean ok() { return rel != null; }
    }

    private final Path root;

    public PathGuard(Path root) {
        // Normalizing here matters because resolve compares against this root with startsWith, and
        // a root still holding ".." would never prefix a normalized result.
        this.root = root.toAbsolutePath().normalize();
    }

    public Path root() {
        return root;
    }

    /**
     * Resolves {@code arg} against the root. Null/blank arguments mean the root itself.
     * A leading slash is treated as root-relative (never an absolute filesystem path).
     */
    public Resolved resolve(String arg) {
        String a = arg == null ? "" : arg.trim().replace('\\', '/');
        if (a.isEmpty() || a.equals(".") || a.equals("./") || a.equals("/")) {
            return new Resolved("", false, false);
        }
        while (a.startsWith("/")) a = a.substring(1);
        Path p;
        try {
            p = root.resolve(a).normalize();
        } catch (InvalidPathException e) {
            return new Resolved(null, false, true);
        }
        // Path.startsWith compares whole name elements, so a sibling such as "/data2" is not
        // inside "/data".
        if (!p.startsWith(root)) {
            return new Resolved(null, true, false);
        }
        return new Resolved(root.relativize(p).toString().replace('\\', '/'), false, false);
    }
}
