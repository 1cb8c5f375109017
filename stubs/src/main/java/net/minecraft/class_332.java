// Stand-in for Minecraft 1.20.1 DrawContext (intermediary class_332): records a frame's draw calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** The draw calls in order, as lines the stand-in game prints. */
    public final List<String> appels = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int couleur) {
        appels.add(String.format("fill %d,%d %d,%d #%08X", x1, y1, x2, y2, couleur));
    }

    public int method_25303(class_327 police, String texte, int x, int y, int couleur) {
        appels.add(String.format("text %d,%d #%08X \"%s\"", x, y, couleur, texte));
        return x + police.method_1727(texte);
    }
}
