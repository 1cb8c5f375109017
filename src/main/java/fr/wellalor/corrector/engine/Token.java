/*
 * Holds one slice of the input, a word or the text between words, with its start offset; once a
 * replacement is set, current() returns it instead of the text.
 */
package fr.wellalor.corrector.engine;

/** Jeton de texte : mot ou séparateur, avec remplacement éventuel. */
public class Token {
    public final String text;
    public final int start;
    public final boolean word;
    public String replacement;

    public Token(String text, int start, boolean word) {
        this.text = text;
        this.start = start;
        this.word = word;
    }

    public String current() { return replacement != null ? replacement : text; }

    /**
     * Setting the original text back counts as unchanged.
     */
    public boolean changed() { return replacement != null && !replacement.equals(text); }

    public void set(String s) { replacement = s; }
}
