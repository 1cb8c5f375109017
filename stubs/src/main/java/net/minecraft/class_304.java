// Stand-in for Minecraft 1.20.1 KeyBinding (intermediary class_304): counts the presses of its key.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    /** Bindings registered through Fabric API's KeyBindingHelper. */
    public static final List<class_304> REGISTERED = new ArrayList<>();

    private final int code;
    private int appuis;

    public class_304(String nom, class_3675.class_307 type, int code, String categorie) {
        this.code = code;
    }

    /** Game side: a key went down while no screen was open. */
    public static void onKeyPressed(int code) {
        for (class_304 b : REGISTERED) if (b.code == code) b.appuis++;
    }

    public boolean method_1436() {
        if (appuis == 0) return false;
        appuis--;
        return true;
    }
}
