// Stand-in client, the game's part (for Minecraft 1.20.1's client main): a client with a player in
// a world on a 427x240 window, 20 ticks a second firing END_CLIENT_TICK, and while the chat is
// open one frame a tick rendered through the chat screen. Input is lines on standard input: a
// plain line opens the chat if closed and becomes its text, as if typed; <tab>, <esc>, <enter>,
// <f6>, <ctrl+space> and <ctrl+z> press that key. End of input quits. Prints the draw calls of a
// frame when they differ from the last one.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1041;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_746;

public final class Main {
    /** GLFW key codes. */
    private static final Map<String, Integer> TOUCHES = Map.of("<tab>", 258, "<esc>", 256,
            "<enter>", 257, "<f6>", 295, "<ctrl+space>", 32, "<ctrl+z>", 90);
    private static final String FIN = new String("fin");

    public static void main(String[] args) throws Exception {
        class_310 client = new class_310(new class_1041(427, 240));
        client.field_1724 = new class_746();
        BlockingQueue<String> lignes = new LinkedBlockingQueue<>();
        Thread lecteur = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lignes.add(l);
            } catch (Exception ignored) {
            }
            lignes.add(FIN);
        }, "entree");
        lecteur.setDaemon(true);
        lecteur.start();

        List<String> derniere = List.of();
        for (String ligne; (ligne = lignes.poll()) != FIN; ) {
            long debut = System.nanoTime();
            if (ligne != null) entree(client, ligne);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            class_332 ctx = new class_332();
            if (client.screen != null) client.screen.method_25394(ctx, 0, 0, 0f);
            if (!ctx.appels.equals(derniere)) {
                System.out.println("frame:");
                for (String a : ctx.appels) System.out.println("  " + a);
                derniere = ctx.appels;
            }
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - debut) / 1_000_000));
        }
        System.out.flush();
        System.exit(0);
    }

    private static void entree(class_310 client, String ligne) {
        Integer touche = TOUCHES.get(ligne);
        if (touche == null) {
            if (client.screen == null) client.setScreen(new class_408());
            ((class_408) client.screen).saisir(ligne);
            return;
        }
        class_437.controlDown = ligne.startsWith("<ctrl+");
        if (client.screen != null) client.screen.method_25404(touche, 0, class_437.controlDown ? 2 : 0);
        else class_304.onKeyPressed(touche);
        class_437.controlDown = false;
    }

    private Main() {}
}
