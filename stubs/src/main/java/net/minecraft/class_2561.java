// Stand-in for Minecraft 1.20.1 Text (intermediary class_2561): a literal text.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String texte) {
        return new class_5250(texte);
    }
}
