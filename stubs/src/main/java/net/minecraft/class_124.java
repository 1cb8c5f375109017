// Stand-in for Minecraft 1.20.1 Formatting (intermediary class_124): the two colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1060("green"),
    field_1061("red");

    private final String couleur;

    class_124(String couleur) {
        this.couleur = couleur;
    }

    @Override
    public String toString() {
        return couleur;
    }
}
