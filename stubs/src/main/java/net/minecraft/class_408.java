// Stand-in for Minecraft 1.20.1 ChatScreen (intermediary class_408): the input line at the bottom of
// the screen; Escape closes it, Enter sends the line and closes it.
package net.minecraft;

public class class_408 extends class_437 {
    private static final int ESCAPE = 256;
    private static final int ENTREE = 257;

    protected class_342 field_2382;

    @Override
    public void method_25426() {
        field_2382 = new class_342();
    }

    /** Game side: the player typed this line into the field. */
    public void saisir(String texte) {
        field_2382.method_1852(texte);
    }

    @Override
    public void method_25432() {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        class_310 mc = class_310.method_1551();
        int h = mc.method_22683().method_4502();
        ctx.method_25294(2, h - 14, mc.method_22683().method_4486() - 2, h - 2, 0x80000000);
        ctx.method_25303(mc.field_1772, field_2382.method_1882(), 4, h - 12, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        class_310 mc = class_310.method_1551();
        if (key == ENTREE) {
            mc.field_1724.sendChat(field_2382.method_1882());
            mc.setScreen(null);
            return true;
        }
        if (key == ESCAPE) {
            mc.setScreen(null);
            return true;
        }
        return false;
    }
}
