// Stand-in for Minecraft 1.20.1 MutableText (intermediary class_5250): a string and its colour.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String texte;
    private class_124 format;

    class_5250(String texte) {
        this.texte = texte;
    }

    public class_5250 method_27692(class_124 format) {
        this.format = format;
        return this;
    }

    @Override
    public String toString() {
        return format == null ? texte : texte + " (" + format + ")";
    }
}
