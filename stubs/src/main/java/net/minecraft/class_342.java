// Stand-in for Minecraft 1.20.1 TextFieldWidget (intermediary class_342): the text it holds.
package net.minecraft;

public class class_342 {
    private String texte = "";

    public String method_1882() {
        return texte;
    }

    public void method_1852(String texte) {
        this.texte = texte;
    }
}
