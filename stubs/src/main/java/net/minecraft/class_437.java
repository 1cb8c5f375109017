// Stand-in for Minecraft 1.20.1 Screen (intermediary class_437).
package net.minecraft;

public class class_437 {
    /** Game side: whether a Control key is held. */
    public static boolean controlDown;

    public static boolean method_25441() {
        return controlDown;
    }

    public void method_25426() {
    }

    public void method_25432() {
    }

    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25404(int key, int scan, int mods) {
        return false;
    }
}
