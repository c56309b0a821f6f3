/*
 * Adds missing top-level sections from a defaults YAML text to a user's YAML text without parsing
 * either as YAML. blocks cuts a text into key-to-block pieces in order of appearance. merge finds
 * the default keys the user lacks and appends those blocks verbatim, then may rewrite one version
 * line to match the defaults. Result carries the new text, the added keys and whether anything
 * changed.
 */
package dev.lorretor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text-based YAML merger that adds default top-level keys into an existing YAML text
 * without destroying user comments or settings.
 *
 * Top-level keys are assumed to start at column 0 with everything else hanging under them.
 * The text is split into blocks (a top key plus its indented children) and any default top
 * key that the existing text lacks is appended as a whole block (including the default's
 * comments). The YAML is not reparsed or re-dumped, so user comments and formatting survive.
 */
public final class YamlMerger {

    /**
     * Matches a bare, double-quoted or single-quoted key followed by a colon; group 1 is the key
     * as written, with its quotes.
     */
    private static final Pattern TOP_KEY = Pattern.compile("^([A-Za-z0-9_.\\-]+|\"[^\"]+\"|'[^']+')\\s*:(.*)$");

    public static final class Result {
        /** Merged file text. */
        public final String text;
        /** Top-level keys that were added from defaults. */
        public final List<String> addedKeys;
        /** True if anything changed (keys added or version bumped). */
        public final boolean changed;

        Result(String text, List<String> addedKeys, boolean changed) {
            this.text = text; this.addedKeys = addedKeys; this.changed = changed;
        }
    }

    private YamlMerger() {}

    /** Splits YAML text into ordered (topKey -> block text) pairs, blank/comment lines before a key are attached to it. */
    static Map<String, String> blocks(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        List<String> pending = new ArrayList<>();
        String key = null;
        StringBuilder block = null;

        for (String line : lines) {
            Matcher m = TOP_KEY.matcher(line);
            // Only a column-0 line can start a block, and comments and dash list items never do,
            // even when they contain a colon.
            boolean top = !line.isEmpty() && !Character.isWhitespace(line.charAt(0)) && !line.startsWith("#")
                    && !line.startsWith("-") && m.matches();
            if (top) {
                if (key != null) out.put(key, block.toString());
                key = unquote(m.group(1));
                block = new StringBuilder();
                for (String p : pending) block.append(p).append('\n');
                pending.clear();
                block.append(line).append('\n');
            } else if (key != null && !line.isEmpty() && (Character.isWhitespace(line.charAt(0)) || line.startsWith("-"))) {
                for (String p : pending) block.append(p).append('\n');
                pending.clear();
                block.append(line).append('\n');
            } else {
                // Blank lines, column-0 comments and column-0 lines that are not keys wait here
                // and join the next key's block; any still waiting after the last key are never
                // stored.
                pending.add(line);
            }
        }
        if (key != null) out.put(key, block.toString());
        return out;
    }

    static Set<String> topKeys(String text) { return new LinkedHashSet<>(blocks(text).keySet()); }

    private static String unquote(String k) {
        if (k.length() >= 2 && ((k.startsWith("\"") && k.endsWith("\"")) || (k.startsWith("'") && k.endsWith("'")))) {
            return k.substring(1, k.length() - 1);
        }
        return k;
    }

    /**
     * Merges {@code defaultsText} into {@code userText}: appends missing top-level blocks from
     * the defaults, and optionally sets the {@code versionKey} line in the user text to the
     * defaults line. Other user values are never overwritten.
     */
    public static Result merge(String defaultsText, String userText, String versionKey) {
        Map<String, String> defaults = blocks(defaultsText);
        Set<String> have = topKeys(userText);
        // Only the user text needs normalizing here, because blocks already rejoins lines with a
        // bare newline.
        StringBuilder sb = new StringBuilder(userText.replace("\r\n", "\n"));
        List<String> added = new ArrayList<>();

        for (Map.Entry<String, String> e : defaults.entrySet()) {
            // Keys are compared after unquoting, so "a" in one text matches a in the other.
            if (have.contains(e.getKey())) continue;
            String b = e.getValue();
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
            // Separate the appended block with a blank line unless it already starts with one.
            if (!b.startsWith("\n")) sb.append('\n');
            sb.append(b);
            added.add(e.getKey());
        }

        String text = sb.toString();
        boolean changed = !added.isEmpty();

        // The line is replaced only when both texts define the key, and only the first column-0
        // match is rewritten; e.g. user "version: 1" becomes the default's "version: 2".
        if (versionKey != null && defaults.containsKey(versionKey) && have.contains(versionKey)) {
            String defLine = lineOf(defaults.get(versionKey), versionKey);
            Pattern p = Pattern.compile("(?m)^" + Pattern.quote(versionKey) + "\\s*:.*$");
            Matcher m = p.matcher(text);
            if (defLine != null && m.find() && !m.group().trim().equals(defLine.trim())) {
                text = text.substring(0, m.start()) + defLine + text.substring(m.end());
                changed = true;
            }
        }
        return new Result(text, added, changed);
    }

    private static String lineOf(String block, String key) {
        for (String l : block.split("\n")) {
            // Comment lines attached above the key are skipped unless they also begin with the
            // key.
            if (l.startsWith(key)) return l;
        }
        return null;
    }
}
