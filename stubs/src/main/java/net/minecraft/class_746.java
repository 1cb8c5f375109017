// Stand-in for Minecraft 1.20.1 ClientPlayerEntity (intermediary class_746): prints the messages it
// is shown and the chat lines it sends.
package net.minecraft;

public class class_746 {
    public void method_7353(class_2561 message, boolean barreAction) {
        System.out.println((barreAction ? "action bar: " : "message: ") + message);
    }

    /** Game side: sends a chat line. */
    public void sendChat(String ligne) {
        System.out.println("sent: " + ligne);
    }
}
