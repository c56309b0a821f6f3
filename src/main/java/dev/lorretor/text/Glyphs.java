/*
 * Holds the strings used to draw tree branches: tee and last for entries, pipe and blank for the
 * indent beneath them, plus ellipsis and rule. Each branch and indent string in UNICODE and ASCII
 * is three characters wide, so nested prefixes line up.
 */
package dev.lorretor.text;

/** Tree-drawing characters. */
public final class Glyphs {
    /** box-drawing tree */
    public static final Glyphs UNICODE = new Glyphs("├─ ", "└─ ", "│  ", "   ", "…", "━━ ");
    /** plain ASCII fallback */
    public static final Glyphs ASCII = new Glyphs("+- ", "\\- ", "|  ", "   ", "...", "== ");

    public final String tee;
    public final String last;
    public final String pipe;
    public final String blank;
    public final String ellipsis;
    public final String rule;

    public Glyphs(String tee, String last, String pipe, String blank, String ellipsis, String rule) {
        this.tee = tee;
        this.last = last;
        this.pipe = pipe;
        this.blank = blank;
        this.ellipsis = ellipsis;
        this.rule = rule;
    }
}
