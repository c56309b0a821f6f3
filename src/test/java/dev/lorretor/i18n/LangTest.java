/*
 * Builds a Lang from three in-memory language maps with "DE-at" as the default, then checks how
 * locales map to a loaded language, how keys fall back, how placeholders are filled and where size
 * units come from.
 */
package dev.lorretor.i18n;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LangTest {
    private final Lang lang = new Lang(Map.of(
            "en", Map.of("a", "A {n} {x} {n", "only-en", "E", "units", "b, kb, mb, gb, tb, pb"),
            "ru", Map.of("a", "Р {n}"),
            "de", Map.of("b", "B-de", "units", "x,y")), "DE-at");

    @Test
    void localesLoseTheirRegionAndUnknownOnesGetTheDefault() {
        // The region part and the case are dropped, so RU_ru gives ru; pt is not loaded and null
        // has no language, so both get the default, de.
        assertEquals("ru", lang.forLocale("RU_ru").language());
        assertEquals("de", lang.forLocale("pt-BR").language());
        assertEquals("de", lang.forLocale(null).language());
        // A default that names no loaded language falls back to en.
        assertEquals("en", new Lang(Map.of(), "xx").defaultLanguage());
    }

    @Test
    void keysFallBackToTheDefaultThenEnglishThenThemselves() {
        Lang.Msg ru = lang.forLocale("ru");
        // The chain is: ru lacks b, so the default de answers; ru and de lack only-en, so en
        // answers; an unknown key comes back as itself.
        assertEquals("B-de", ru.get("b"));
        assertEquals("E", ru.get("only-en"));
        assertEquals("missing", ru.get("missing"));
    }

    @Test
    void placeholdersAreFilledOnceAndUnknownOnesLeft() {
        assertEquals("Р 3", lang.forLocale("ru").get("a", "n", 3));
        // The trailing "x" has no value, so {x} stays; the {x} put in for {n} is not filled again;
        // the unclosed "{n" is left as it is.
        assertEquals("A {x} {x} {n", lang.forLocale("en").get("a", "n", "{x}", "x"));
    }

    @Test
    void unitsComeFromTheLanguageOrTheBuiltInList() {
        // The en list has exactly six entries, so it replaces the built-in one.
        assertArrayEquals(new String[] { "b", "kb", "mb", "gb", "tb", "pb" }, lang.forLocale("en").units());
        // ru has none, and the default's two units are too few
        assertArrayEquals(new String[] { "B", "KB", "MB", "GB", "TB", "PB" }, lang.forLocale("ru").units());
    }
}
