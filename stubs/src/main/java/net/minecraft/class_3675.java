// Stand-in for Minecraft 1.20.1 InputUtil (intermediary class_3675): the key type enum.
package net.minecraft;

public class class_3675 {
    public enum class_307 {
        field_1668
    }
}
