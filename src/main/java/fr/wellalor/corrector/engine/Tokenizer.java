/*
 * Splits a string into word and separator tokens that together cover it end to end, and offers
 * shared helpers for lower-casing with apostrophe normalisation, accent stripping and copying an
 * initial capital.
 */
package fr.wellalor.corrector.engine;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Découpe un texte en mots/séparateurs, conversions case/accents partagées. */
public final class Tokenizer {
    /** Un mot : lettres (accents + ligatures), apostrophes internes maintenues. */
    private static final Pattern WORD = Pattern.compile(
        "[\\p{L}]+(?:['\u2019][\\p{L}]+)*");

    private Tokenizer() {}

    public static List<Token> tokenize(String s) {
        List<Token> out = new ArrayList<>();
        Matcher m = WORD.matcher(s);
        // last is the end of the previous match; any gap before the next match becomes a
        // separator, so "Le chat." gives Le, " ", chat, ".".
        int last = 0;
        while (m.find()) {
            if (m.start() > last) out.add(new Token(s.substring(last, m.start()), last, false));
            out.add(new Token(m.group(), m.start(), true));
            last = m.end();
        }
        // Text after the last word, or the whole string if it has no letters, becomes one
        // separator.
        if (last < s.length()) out.add(new Token(s.substring(last), last, false));
        return out;
    }

    public static String norm(String s) {
        // The typographic apostrophe becomes ASCII so that l’ matches the elision entries.
        return s.toLowerCase().replace('\u2019', '\'');
    }

    public static String deaccent(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        return n.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /** Recopie la majuscule initiale du mot original sur le remplacement. */
    public static String matchCase(String original, String replacement) {
        if (original.isEmpty() || replacement.isEmpty()) return replacement;
        if (Character.isUpperCase(original.charAt(0)))
            return Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
        return replacement;
    }
}
