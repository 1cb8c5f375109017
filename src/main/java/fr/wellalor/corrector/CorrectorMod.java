/*
 * Client entry point. It loads Config from a frcorrector folder under the loader's config
 * directory and starts a daemon thread that fills Lexicon from that same folder. It registers a
 * key binding that defaults to F6. At the end of every client tick it drains that binding,
 * switching the corrector on or off. Each switch saves the setting and clears ChatCorrector's
 * state.
 */
package fr.wellalor.corrector;

import fr.wellalor.corrector.engine.Lexicon;
import fr.wellalor.corrector.engine.Speller;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrectorMod implements ClientModInitializer {
    public static final String ID = "frcorrector";
    public static final Logger LOG = LoggerFactory.getLogger(ID);

    private static class_304 toggle;

    @Override
    public void onInitializeClient() {
        // The same folder goes to both Config.load and Lexicon.load, so the settings and the
        // personal word files sit side by side.
        Path dir = FabricLoader.getInstance().getConfigDir().resolve(ID);
        Config.load(dir);

        // Lexique chargé hors du thread client : le jeu démarre tout de suite.
        Thread t = new Thread(() -> {
            long t0 = System.currentTimeMillis();
            Lexicon.load(dir);
            LOG.info("[Correcteur FR] {} regles, {} verbes, {} mots du dictionnaire, charges en {} ms",
                    Lexicon.MOTS.size(), Lexicon.VERBES_ER.size(), Speller.taille(),
                    System.currentTimeMillis() - t0);
        }, ID + "-chargement");
        // As a daemon, the loading thread does not keep the JVM alive if the game exits before
        // loading ends.
        t.setDaemon(true);
        t.start();

        toggle = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.frcorrector.toggle",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F6,
                "category.frcorrector"));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each pass where method_1436 returns true flips Config.actif, so two passes in one
            // tick restore the old value. The chat feedback is skipped while client.field_1724 is
            // null.
            while (toggle.method_1436()) {
                Config.actif = !Config.actif;
                Config.save();
                ChatCorrector.reset();
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470("[Correcteur FR] "
                            + (Config.actif ? "active" : "desactive"))
                            .method_27692(Config.actif ? class_124.field_1060 : class_124.field_1061), true);
                }
            }
        });
    }
}
