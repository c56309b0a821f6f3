/*
 * Turns a scanned Node subtree into Lines. tree writes a header, then a recursive listing limited
 * by depth, by top entries per directory and by one shared line budget, then the footer. When
 * rich, directory lines carry a command that reopens them with the same depth and top, and the
 * footer adds rescan and export commands. fullTree runs the same recursion without limits, and
 * largestFiles lists ScanResult.largestFiles. Paths are relative to the scan root, '/'-separated,
 * and empty for the root.
 */
package dev.lorretor.text;

import dev.lorretor.i18n.Lang;
import dev.lorretor.scan.Node;
import dev.lorretor.scan.ScanResult;
import dev.lorretor.util.Format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the chat lines for the report. Pure text in, {@link Line}s out.
 *
 * Clickable commands always carry their arguments:
 * {@code cmd [path/] [depth] [top]}.
 */
public final class Renderer {
    private final Lang.Msg m;
    private final Glyphs g;
    /** whether clickable controls are added to the lines */
    private final boolean rich;
    /** first command word used in clickable and printed commands */
    private final String cmd;

    public Renderer(Lang.Msg m, Glyphs g, boolean rich, String cmd) {
        this.m = m;
        this.g = g;
        this.rich = rich;
        this.cmd = cmd;
    }

    private String h(long bytes) {
        return Format.human(bytes, m.units());
    }

    /** An empty path shows as the root name. */
    public String display(String rel) {
        // For example, "a/b" displays as "a/b/".
        return rel.isEmpty() ? m.get("root-name") : rel + "/";
    }

    /** Command form of a path ({@code ./} when at the root). */
    private static String arg(String rel) {
        // For example, "" becomes "./" and "a/b" becomes "a/b/".
        return rel.isEmpty() ? "./" : rel + "/";
    }

    /** A size is red from half of its parent, gold from 20%, yellow from 5%. */
    static Line.Tone sizeTone(double share) {
        // Thresholds are tested from the highest down, so a share of 0.3 gives GOLD.
        if (share >= 0.5) return Line.Tone.RED;
        if (share >= 0.2) return Line.Tone.GOLD;
        if (share >= 0.05) return Line.Tone.YELLOW;
        return Line.Tone.GREEN;
    }

    /**
     * The report: header, the children largest first down to {@code depth},
     * a truncation note when {@code maxLines} ran out, and the footer.
     */
    public List<Line> tree(ScanResult r, String rel, Node node, int depth, int top, int maxLines,
                           String diskLine, long now) {
        List<Line> out = new ArrayList<Line>();

        Line head = new Line()
                .add(g.rule, Line.Tone.DARK_GRAY)
                .add(display(rel), Line.Tone.AQUA).bold()
                .add("  " + h(node.size), Line.Tone.RED)
                .add(", " + m.get("counts", "files", Format.num(node.fileCount),
                        "dirs", Format.num(node.dirCount)), Line.Tone.GRAY);
        if (!rel.isEmpty() && rich) {
            int i = rel.lastIndexOf('/');
            // For example, "a/b" gives "a/" and a top-level "a" gives "./".
            String parent = i < 0 ? "./" : rel.substring(0, i) + "/";
            head.add("  ", Line.Tone.GRAY)
                .add(m.get("button-up"), Line.Tone.GREEN)
                .click(cmd + " " + parent + " " + depth + " " + top, m.get("hover-up"));
        }
        out.add(head);

        if (diskLine != null) out.add(Line.of(diskLine, Line.Tone.DARK_GRAY));

        // A one-element array lets every recursion level decrement the same counter, and it starts
        // at 1 or more.
        int[] budget = {Math.max(1, maxLines)};
        // depth is passed twice: depthLeft counts down as the recursion descends, while depth and
        // origTop stay fixed for the click commands.
        boolean elided = children(out, node, rel, "", depth, top, depth, top, budget);
        if (elided) {
            out.add(Line.of(g.ellipsis + " " + m.get("truncated",
                    "lines", maxLines, "cmd", cmd + " export " + arg(rel)), Line.Tone.RED));
        }

        out.addAll(footer(r, rel, now));
        return out;
    }

    /** Every entry of the subtree, largest first, without limits. */
    public List<Line> fullTree(Node node, String rel) {
        List<Line> out = new ArrayList<Line>();
        // All limits are Integer.MAX_VALUE, so nothing is elided and the result is never checked.
        children(out, node, rel, "", Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0,
                new int[]{Integer.MAX_VALUE});
        return out;
    }

    /** @return true when {@code budget} ran out before all children were shown */
    private boolean children(List<Line> out, Node node, String rel, String prefix,
                             int depthLeft, int top, int depth, int origTop, int[] budget) {
        List<Node> kids = node.children;
        // With 5 children, top 3 and hiddenFiles 4, shown is 3 and restCount is 6. restSize is
        // then hiddenFilesSize plus the sizes of children 3 and 4.
        int shown = Math.min(top, kids.size());
        long restCount = kids.size() - shown + node.hiddenFiles;
        long restSize = node.hiddenFilesSize;
        for (int i = shown; i < kids.size(); i++) restSize += kids.get(i).size;

        boolean hasRest = restCount > 0;
        for (int i = 0; i < shown; i++) {
            // The check comes before the decrement, so each printed line costs one unit. With a
            // budget of 1, the first entry prints and the next one returns true.
            if (budget[0]-- <= 0) return true;

            Node c = kids.get(i);
            // An entry draws the last branch only when no summary line follows it.
            boolean last = i == shown - 1 && !hasRest;
            String childRel = rel.isEmpty() ? c.name : rel + "/" + c.name;
            out.add(entry(prefix + (last ? g.last : g.tee), c, node.size, childRel, depth, origTop));

            // Only non-empty directories are entered, and only while depthLeft is above 1. A true
            // result returns at once through every level. The prefix grows by pipe under a tee and
            // by blank under a last entry, so vertical bars continue only where siblings follow.
            if (c.dir && depthLeft > 1 && !c.children.isEmpty()
                    && children(out, c, childRel, prefix + (last ? g.blank : g.pipe),
                            depthLeft - 1, top, depth, origTop, budget)) return true;
        }
        if (hasRest) {
            // The summary line also costs one unit of budget.
            if (budget[0]-- <= 0) return true;
            // summary of the entries not listed: count, size and share of the parent
            String pct = node.size > 0 ? ", " + Format.pct(restSize, node.size) : "";
            out.add(new Line()
                    .add(prefix + g.last, Line.Tone.DARK_GRAY)
                    .add(g.ellipsis + " " + m.get("more", "count", Format.num(restCount),
                            "size", h(restSize) + pct), Line.Tone.GRAY).italic());
        }
        return false;
    }

    private Line entry(String branch, Node c, long parentSize, String childRel,
                       int depth, int top) {
        // A zero-size parent gives a share of 0, which colours the entry GREEN.
        double share = parentSize > 0 ? (double) c.size / parentSize : 0;
        Line l = new Line().add(branch, Line.Tone.DARK_GRAY);
        if (c.dir) {
            l.add(c.name + "/", Line.Tone.AQUA);
            // The command reopens this directory with the original depth and top, not the
            // remaining depth.
            if (rich) l.click(cmd + " " + childRel + "/ " + depth + " " + top,
                    m.get("hover-open", "path", childRel + "/"));
        } else {
            l.add(c.name, Line.Tone.WHITE);
        }
        l.add("  " + h(c.size), sizeTone(share));
        if (parentSize > 0) l.add(" (" + Format.pct(c.size, parentSize) + ")", Line.Tone.GRAY);
        if (c.dir) l.add("  " + m.get("files-short", "count", Format.num(c.fileCount)), Line.Tone.DARK_GRAY);
        return l;
    }

    /** Age of the scan plus its actions, as plain text when not rich. */
    public List<Line> footer(ScanResult r, String rel, long now) {
        // The age is clamped at 0 for clocks behind finishedAtMillis. For example, 125000 ms
        // becomes 125 s, which is 60 or more, so it shows 2 minutes.
        long ago = Math.max(0, (now - r.finishedAtMillis) / 1000);
        String agoStr = ago < 60 ? m.get("ago-seconds", "n", ago) : m.get("ago-minutes", "n", ago / 60);
        Line info = Line.of(m.get("footer", "ago", agoStr, "took", Format.seconds(r.durationMillis),
                "errors", r.errors, "links", r.symlinks), Line.Tone.DARK_GRAY);

        List<Line> out = new ArrayList<Line>();
        String p = arg(rel);
        // Without rich output, the rescan and export commands are printed as text instead of
        // attached as clicks.
        if (!rich) {
            out.add(info);
            out.add(Line.of(m.get("footer-plain", "rescan", cmd + " " + p + " -r",
                    "export", cmd + " export " + p), Line.Tone.GRAY));
            return out;
        }
        info.add("  ", Line.Tone.GRAY)
            .add(m.get("button-rescan"), Line.Tone.GOLD)
            .click(cmd + " " + p + " -r", m.get("hover-rescan"))
            .add(" ", Line.Tone.GRAY)
            .add(m.get("button-export"), Line.Tone.GOLD)
            .click(cmd + " export " + p, m.get("hover-export"));
        out.add(info);
        return out;
    }

    public List<Line> largestFiles(ScanResult r, int limit, int storedLimit, long now) {
        List<Line> out = new ArrayList<Line>();
        List<ScanResult.FileEntry> files = r.largestFiles;
        out.add(Line.of(g.rule + m.get("files-title", "shown",
                Math.min(limit, files.size()), "total", Format.num(r.tree.fileCount),
                "size", h(r.tree.size)), Line.Tone.GOLD));
        int i = 0;
        for (ScanResult.FileEntry e : files) {
            // The post-increment makes the printed numbers start at 1 and stops after limit
            // entries.
            if (i++ >= limit) break;
            out.add(new Line()
                    .add(String.format(Locale.ROOT, "%3d. ", i), Line.Tone.DARK_GRAY)
                    .add(h(e.size), sizeTone((double) e.size / Math.max(1, r.tree.size)))
                    .add("  " + e.path, Line.Tone.WHITE));
        }
        // This note appears when more entries were asked for than exist and the list has reached
        // storedLimit. For example, with limit 50, storedLimit 20 and 20 stored files, the note is
        // shown.
        if (limit > files.size() && files.size() >= storedLimit) {
            out.add(Line.of(m.get("files-limited", "n", files.size()), Line.Tone.GRAY));
        }
        // The footer gets an empty path, so its commands target the scan root.
        out.addAll(footer(r, "", now));
        return out;
    }
}
