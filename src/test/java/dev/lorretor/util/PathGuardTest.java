/*
 * resolve turns typed text into a path relative to the guard's root, or flags it as leaving the
 * root or as unusable.
 */
package dev.lorretor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class PathGuardTest {
    /**
     * The root holds "." and ".." parts, so resolve has to compare against its normalized form.
     */
    private final PathGuard guard = new PathGuard(Paths.get("/srv/mc/./plugins/.."));

    @Test
    void rootFormsAndRootRelativePathsStayInside() {
        // Null, blank text, ".", "./" and a lone slash or backslash all mean the root itself, with
        // an empty rel.
        for (String root : new String[] { null, "", "  ", ".", "./", "/", "\\" }) {
            assertEquals("", guard.resolve(root).rel, root);
        }
        // Leading slashes go, a backslash counts as a separator, a trailing slash is dropped, and
        // ".." that stays inside is folded away.
        assertEquals("world/region", guard.resolve("//world\\region/").rel);
        assertEquals("logs", guard.resolve("world/../logs").rel);
    }

    @Test
    void pathsLeavingTheRootAreOutside() {
        // "world/../../mc2/x" ends in the sibling mc2, outside the root even though that name
        // begins with the root's name, mc.
        for (String out : new String[] { "..", "/../etc", "world/../../mc2/x" }) {
            PathGuard.Resolved r = guard.resolve(out);
            assertFalse(r.ok(), out);
            assertTrue(r.outside && !r.invalid, out);
        }
    }

    @Test
    void unusablePathsAreInvalid() {
        // A NUL character cannot be part of a path, so it is flagged invalid, not outside.
        PathGuard.Resolved r = guard.resolve("a\0b");
        assertFalse(r.ok());
        assertTrue(r.invalid && !r.outside);
    }
}
