// Stand-in for Minecraft 1.20.1 MinecraftClient (intermediary class_310): the client, its window,
// its text renderer, its player and the open screen.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public final class_327 field_1772 = new class_327();
    public class_746 field_1724;
    /** Game side: the open screen, or null. */
    public class_437 screen;
    private final class_1041 fenetre;

    public class_310(class_1041 fenetre) {
        this.fenetre = fenetre;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return fenetre;
    }

    /** Game side: closes the open screen, then opens the new one (null for none). */
    public void setScreen(class_437 nouveau) {
        if (screen != null) screen.method_25432();
        screen = nouveau;
        if (nouveau != null) nouveau.method_25426();
    }
}
