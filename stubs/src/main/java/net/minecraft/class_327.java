// Stand-in for Minecraft 1.20.1 TextRenderer (intermediary class_327): a fixed width per character.
package net.minecraft;

public class class_327 {
    public static final int LARGEUR_CARACTERE = 6;

    public int method_1727(String texte) {
        return texte.length() * LARGEUR_CARACTERE;
    }

    /** The longest start of the text that fits in the width. */
    public String method_27523(String texte, int largeur) {
        int n = Math.max(0, Math.min(texte.length(), largeur / LARGEUR_CARACTERE));
        return texte.substring(0, n);
    }
}
