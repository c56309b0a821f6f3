/*
 * Builds a chat line fluently: add appends a segment, and bold, italic, click and copy change
 * whichever segment was added last. Each styling call must therefore follow the add it applies to.
 * plain drops all styles and actions and returns just the joined text.
 */
package dev.lorretor.text;

import java.util.ArrayList;
import java.util.List;

/** One chat line: a sequence of coloured segments with optional click actions. */
public final class Line {
    public static final class Segment {
        public final String text;
        public final Tone tone;
        /**
         * These fields are mutable so the builder calls can set them after the segment exists.
         */
        public boolean bold;
        public boolean italic;
        /** run this command when clicked */
        public String runCommand;
        /** copy this text to the clipboard when clicked */
        public String copyText;
        /**
         * click and copy share this field, so calling both on one segment keeps the later hover.
         */
        public String hover;

        /**
         * The constructor is package-private, so segments are created only through add.
         */
        Segment(String text, Tone tone) {
            this.text = text;
            this.tone = tone;
        }
    }

    /** The small palette the renderer uses. */
    public enum Tone { WHITE, GRAY, DARK_GRAY, AQUA, GOLD, YELLOW, GREEN, RED }

    public final List<Segment> segments = new ArrayList<Segment>();

    public static Line of(String text, Tone tone) {
        return new Line().add(text, tone);
    }

    public Line add(String text, Tone tone) {
        segments.add(new Segment(text, tone));
        return this;
    }

    public Line bold() {
        last().bold = true;
        return this;
    }

    public Line italic() {
        last().italic = true;
        return this;
    }

    public Line click(String command, String hover) {
        last().runCommand = command;
        last().hover = hover;
        return this;
    }

    public Line copy(String text, String hover) {
        last().copyText = text;
        last().hover = hover;
        return this;
    }

    private Segment last() {
        // On a line with no segments this index is -1, and ArrayList.get throws
        // IndexOutOfBoundsException.
        return segments.get(segments.size() - 1);
    }

    public String plain() {
        StringBuilder sb = new StringBuilder();
        for (Segment s : segments) sb.append(s.text);
        return sb.toString();
    }

    @Override public String toString() {
        return plain();
    }
}
