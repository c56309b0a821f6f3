/*
 * Renders hand-built Node trees with ASCII glyphs and two messages, then checks the plain text of
 * the lines for the line budget, the summary of entries past the top, and the tone of sizes by
 * their share. folder makes a node "d" whose files are named after their sizes and whose size is
 * their sum.
 */
package dev.lorretor.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.lorretor.i18n.Lang;
import dev.lorretor.scan.Node;
import dev.lorretor.scan.ScanResult;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RendererTest {
    /**
     * "lt" is the command name that the truncation note quotes, as in "lt export d/".
     */
    private final Renderer renderer = new Renderer(new Lang(Map.of("en", Map.of(
            "more", "{count} more, {size}", "truncated", "cut at {lines}: {cmd}")), "en").forDefault(),
            Glyphs.ASCII, false, "lt");

    private static Node folder(long... sizes) {
        Node n = new Node("d", true);
        for (long s : sizes) {
            Node f = new Node("f" + s, false);
            f.size = s;
            n.children.add(f);
            n.size += s;
        }
        return n;
    }

    private List<String> tree(Node node, int top, int maxLines) {
        // A ScanResult rooted at /srv, with zero counts and no largest files, is enough for tree;
        // depth 2, with top and maxLines passed through.
        ScanResult r = new ScanResult(Paths.get("/srv"), node, 0, 0, 0, 0, List.of(), false);
        List<String> out = new ArrayList<>();
        for (Line l : renderer.tree(r, "d", node, 2, top, maxLines, null, 0)) {
            out.add(l.plain());
        }
        return out;
    }

    @Test
    void theLineBudgetCutsTheTreeWithANote() {
        // Shares are of 15 bytes, so 5 is 33.3%; after three entries the budget is spent, and the
        // note names the limit and an export command.
        List<String> out = tree(folder(5, 4, 3, 2, 1), 10, 3);
        assertEquals(List.of("+- f5  5 B (33.3%)", "+- f4  4 B (26.7%)", "+- f3  3 B (20.0%)",
                "... cut at 3: lt export d/"), out.subList(1, 5));
    }

    @Test
    void entriesPastTopAndHiddenFilesAreSummedUp() {
        Node d = folder(50, 30, 20);
        d.hiddenFiles = 2;
        d.hiddenFilesSize = 100;
        d.size = 200;
        // With d.size set to 200, f50 is 25.0%; the rest are the two unshown files (30 and 20)
        // plus two hidden ones (100), 4 more and 150 B, which is 75.0%. "footer" has no message,
        // so the key itself is printed.
        assertEquals(List.of("+- f50  50 B (25.0%)", "\\- ... 4 more, 150 B, 75.0%", "footer"), tree(d, 1, 100).subList(1, 4));
    }

    @Test
    void sizesAreTonedByTheirShareOfTheParent() {
        Node d = folder(50, 20, 5, 4);
        // Shares of 50%, 20%, 5% and 4% fall into four different tones, read from the third
        // segment of each line.
        d.size = 100;
        List<Line.Tone> tones = new ArrayList<>();
        for (Line l : renderer.fullTree(d, "d")) {
            tones.add(l.segments.get(2).tone);
        }
        assertEquals(List.of(Line.Tone.RED, Line.Tone.GOLD, Line.Tone.YELLOW, Line.Tone.GREEN), tones);
    }
}
