// Stand-in client, Fabric Loader's part: finds fabric.mod.json on the class path, adds its mixin
// configs to Mixin, loads the game, Fabric API and the mods through a class loader that runs
// them through Mixin's transformer, calls every "client" entrypoint, then starts the game.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    /** Loaded from the class path as they are; everything else goes through Mixin. */
    private static final String[] PARENT = {"org.spongepowered.", "org.objectweb.asm.", "org.slf4j.", "standin."};

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        List<URL> urls = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
            urls.add(new File(p).toURI().toURL());
        ClassLoader chargeur = new URLClassLoader(urls.toArray(new URL[0]), Launcher.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String nom, boolean resoudre) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(nom)) {
                    Class<?> c = findLoadedClass(nom);
                    if (c == null) {
                        URL url = parentSeul(nom) ? null : findResource(nom.replace('.', '/') + ".class");
                        if (url == null) return super.loadClass(nom, resoudre);
                        try (var in = url.openStream()) {
                            byte[] octets = MixinServiceStandIn.transformer().transformClassBytes(nom, nom, in.readAllBytes());
                            c = defineClass(nom, octets, 0, octets.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(nom, e);
                        }
                    }
                    if (resoudre) resolveClass(c);
                    return c;
                }
            }
        };
        MixinServiceStandIn.chargeur = chargeur;

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        List<String> entrees = new ArrayList<>();
        for (URL mod : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            JsonObject json;
            try (Reader r = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                json = new JsonParser().parse(r).getAsJsonObject();
            }
            // Object entries give only their "config"; their "environment" is ignored, so each
            // config is added on any side, whereas Fabric Loader skips configs meant for the other
            // side.
            if (json.has("mixins"))
                for (JsonElement e : json.getAsJsonArray("mixins"))
                    Mixins.addConfiguration(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            // Only "client" entrypoints are collected here; Fabric Loader also runs the "main"
            // ones, before these.
            if (json.has("entrypoints") && json.getAsJsonObject("entrypoints").has("client"))
                for (JsonElement e : json.getAsJsonObject("entrypoints").getAsJsonArray("client"))
                    entrees.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        // As Fabric Loader does: the configs apply once Mixin is in its DEFAULT phase.
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        for (String entree : entrees) {
            // Each value is taken as a class built with its no-argument constructor; Fabric Loader
            // also accepts Class::member values and language adapters.
            Object mod = Class.forName(entree, true, chargeur).getConstructor().newInstance();
            mod.getClass().getMethod("onInitializeClient").invoke(mod);
        }
        Class.forName("net.minecraft.client.main.Main", true, chargeur)
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static boolean parentSeul(String nom) {
        for (String p : PARENT) if (nom.startsWith(p)) return true;
        return false;
    }

    private Launcher() {}
}
