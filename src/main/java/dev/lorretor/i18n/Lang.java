/*
 * Holds translation templates per language and hands out translators bound to one language. A
 * locale string is normalised to its bare language part, checked against the loaded languages, and
 * otherwise replaced by the bundle default. Each translator looks a key up in its own language,
 * then the default, then the fallback language, and finally returns the key unchanged. It then
 * fills named placeholders from alternating key/value arguments.
 */
package dev.lorretor.i18n;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A bundle of loaded languages with a default. Every per-language {@link Msg} translator shares it
 * to resolve a key (the request locale's language, else the configured default language, else
 * {@code en}, else the key itself) and render its args.
 */
public final class Lang {

  /**
   * The last-resort language, and the bundle's default whenever the configured default language
   * names a missing language.
   */
  public static final String FALLBACK = "en";

  private final Map<String, Map<String, String>> byLang;
  private final String defaultLang;

  /** {@code byLang} maps language code → its key→template map. {@code defaultLang} is the configured
   *  default; it falls back to {@link #FALLBACK} when not present in {@code byLang}. */
  public Lang(Map<String, Map<String, String>> byLang, String defaultLang) {
    this.byLang = byLang;
    // For example, "de-AT" becomes "de" and is kept if "de" is loaded; otherwise the default is
    // "en", even when "en" itself is not loaded.
    this.defaultLang = byLang.containsKey(norm(defaultLang)) ? norm(defaultLang) : FALLBACK;
  }

  /** The set of language codes that are available. */
  public Set<String> languages() {
    return Collections.unmodifiableSet(byLang.keySet());
  }

  /** The default language code (used for shared sends and as a fallback). */
  public String defaultLanguage() {
    return defaultLang;
  }

  /** Lowercases, swaps '-'→'_', and strips a region: "HU-hu" → "hu", "en_GB" → "en". */
  static String norm(String code) {
    // A null code is treated as naming no language.
    if (code == null) return "";
    String c = code.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    int i = c.indexOf('_');
    // Only a separator after the first character cuts the code, so "pt_BR" becomes "pt" while "_x"
    // stays "_x".
    return i > 0 ? c.substring(0, i) : c;
  }

  /** A translator for the given locale's language; missing/unknown locales use the bundle default. */
  public Msg forLocale(String locale) {
    String l = norm(locale);
    return new Msg(byLang.containsKey(l) ? l : defaultLang);
  }

  /** A translator bound to the bundle default, for messages with no particular viewer (shared sends). */
  public Msg forDefault() {
    return new Msg(defaultLang);
  }

  /**
   * A per-language translator. Resolves a key against its bound language first, then the default
   * language, then {@code en}, then returns the key itself.
   */
  public final class Msg {
    private final String lang;
    /** This language's size units (index 0..5), resolved once. */
    private final String[] units;

    Msg(String lang) {
      this.lang = lang;
      // Units are read once per translator from the "units" key. A missing key resolves to the
      // text "units", which splits into one part and so selects the built-in list.
      String[] u = raw("units").split(",");
      // Fewer than six comma-separated parts, for example "B,KB", replace the whole list with the
      // built-in units.
      if (u.length < 6) u = new String[] {"B", "KB", "MB", "GB", "TB", "PB"};
      for (int i = 0; i < u.length; i++) u[i] = u[i].trim();
      this.units = u;
    }

    /** The resolved language code (after fallback). */
    public String language() {
      return lang;
    }

    /** This language's size units ({@code "B,KB,MB,GB,TB,PB"} translated). */
    public String[] units() {
      return units;
    }

    private String raw(String key) {
      // Each step runs only when the previous language lacked the key or is not loaded at all.
      String v = lookup(lang, key);
      if (v == null) v = lookup(defaultLang, key);
      if (v == null) v = lookup(FALLBACK, key);
      return v == null ? key : v;
    }

    /**
     * Resolves {@code key} and substitutes {@code {name}} placeholders from {@code kv} (alternating
     * key/value; values are {@code String.valueOf}'d). Unknown placeholders are left as they are, and
     * substituted values are not scanned again.
     */
    public String get(String key, Object... kv) {
      String s = raw(key);
      // Skips map building when there are no arguments or the template has no brace.
      if (kv.length == 0 || s.indexOf('{') < 0) return s;
      Map<String, String> vars = new HashMap<>();
      // A trailing key without a value is ignored, and a repeated key keeps its last value.
      for (int i = 0; i + 1 < kv.length; i += 2) {
        vars.put(String.valueOf(kv[i]), String.valueOf(kv[i + 1]));
      }
      StringBuilder sb = new StringBuilder(s.length() + 16);
      for (int i = 0; i < s.length(); ) {
        char c = s.charAt(i);
        if (c == '{') {
          // When the brace is unclosed, indexOf returns -1, so the brace is copied through as a
          // literal.
          int end = s.indexOf('}', i);
          if (end > i) {
            String name = s.substring(i + 1, end);
            String val = vars.get(name);
            // With n=3, "{n} files" becomes "3 files", while an unknown "{x}" is copied character
            // by character.
            if (val != null) {
              sb.append(val);
              // The index jumps past the closing brace, so the substituted value is never scanned
              // again.
              i = end + 1;
              continue;
            }
          }
        }
        sb.append(c);
        i++;
      }
      return sb.toString();
    }
  }

  private String lookup(String lang, String key) {
    Map<String, String> m = byLang.get(lang);
    return m == null ? null : m.get(key);
  }
}
