/*
 * merge(defaults, user text, version key) appends the default blocks for keys the user text lacks,
 * with their comments, raises the version key, and reports the added keys and whether anything
 * changed.
 */
package dev.lorretor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class YamlMergerTest {
    private static final String DEFAULTS = "# Settings\nconfig-version: 3\n\n# The a key\na: 1\n"
            + "# Spaced key\n'b c': 2\nlist:\n  - x\n\n  - y\n";

    @Test
    void missingBlocksAreAddedWithTheirCommentsAndTheVersionRaised() {
        // CRLF endings become \n, the quoted "a" counts as the key a, and extra user keys stay;
        // the version line becomes "config-version: 3" and loses its old comment.
        String user = "config-version: 1 # old\r\n\"a\": 5 # mine\r\nextra: true";
        YamlMerger.Result r = YamlMerger.merge(DEFAULTS, user, "config-version");
        assertEquals(List.of("b c", "list"), r.addedKeys);
        // Each added block is set off by a blank line, and the blank line inside the list block is
        // kept.
        assertEquals("config-version: 3\n\"a\": 5 # mine\nextra: true\n"
                + "\n# Spaced key\n'b c': 2\n\nlist:\n  - x\n\n  - y\n", r.text);
    }

    @Test
    void aFileWithEveryKeyStaysAsItIs() {
        YamlMerger.Result r = YamlMerger.merge(DEFAULTS, DEFAULTS, "config-version");
        assertFalse(r.changed);
        assertEquals(DEFAULTS, r.text);
        // language files have no version key to raise
        assertFalse(YamlMerger.merge(DEFAULTS, DEFAULTS.replace("3", "1"), null).changed);
    }
}
