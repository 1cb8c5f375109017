// Stand-in for Minecraft 1.20.1 Window (intermediary class_1041): its scaled size.
package net.minecraft;

public class class_1041 {
    private final int largeur;
    private final int hauteur;

    public class_1041(int largeur, int hauteur) {
        this.largeur = largeur;
        this.hauteur = hauteur;
    }

    public int method_4486() {
        return largeur;
    }

    public int method_4502() {
        return hauteur;
    }
}
