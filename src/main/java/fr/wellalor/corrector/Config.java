package fr.wellalor.corrector;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Réglages du correcteur, dans config.properties du dossier de config. */
public final class Config {

    public static boolean actif = true;
    /** Analyse automatique une fois la frappe finie. */
    public static boolean auto = true;
    /** Temps sans frappe avant l'analyse. */
    public static int delaiMs = 400;
    /** Texte plus court : pas d'analyse. */
    public static int longueurMini = 3;
    /** Majuscule au début du message. */
    public static boolean majuscule = false;

    private static Path fichier;

    /** Lit dir/config.properties ; absent, il est créé avec les valeurs par défaut. */
    public static void load(Path dir) {
        fichier = dir.resolve("config.properties");
        if (Files.notExists(fichier)) {
            save();
            return;
        }
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(fichier, StandardCharsets.UTF_8)) {
            p.load(r);
            // A missing key keeps its current value.
            actif = Boolean.parseBoolean(p.getProperty("actif", String.valueOf(actif)).trim());
            auto = Boolean.parseBoolean(p.getProperty("auto", String.valueOf(auto)).trim());
            delaiMs = Integer.parseInt(p.getProperty("delaiMs", String.valueOf(delaiMs)).trim());
            longueurMini = Integer.parseInt(p.getProperty("longueurMini", String.valueOf(longueurMini)).trim());
            majuscule = Boolean.parseBoolean(p.getProperty("majuscule", String.valueOf(majuscule)).trim());
        } catch (Exception ignored) {
            // illisible : on garde les valeurs en mémoire
        }
    }

    /** Écrit les cinq réglages. */
    public static void save() {
        Properties p = new Properties();
        p.setProperty("actif", String.valueOf(actif));
        p.setProperty("auto", String.valueOf(auto));
        p.setProperty("delaiMs", String.valueOf(delaiMs));
        p.setProperty("longueurMini", String.valueOf(longueurMini));
        p.setProperty("majuscule", String.valueOf(majuscule));
        try {
            Files.createDirectories(fichier.getParent());
            try (Writer w = Files.newBufferedWriter(fichier, StandardCharsets.UTF_8)) {
                p.store(w, "Correcteur FR");
            }
        } catch (Exception ignored) {
            // lecture seule ou pas permis : les réglages restent en mémoire
        }
    }

    private Config() {}
}
