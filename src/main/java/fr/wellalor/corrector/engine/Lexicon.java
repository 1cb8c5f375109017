/*
 * Holds the static word tables read by the rule engine. The grammar sets and maps are built once
 * from literals when the class initializes, and load never touches them. Only MOTS, VERBES_ER and
 * BLANC are refilled by load. It clears them, reads the jar resources, then reads the personal
 * mots.txt and ignorer.txt from the config folder, creating either file first if it is absent.
 * Finally it hands the jar's dictionary resources and the filled BLANC set to Speller.load. Every
 * reader goes through forEachLine, which skips blank and '#' lines and swallows read errors, so a
 * missing or broken file simply contributes nothing.
 */
package fr.wellalor.corrector.engine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Les données d'entrée du correcteur, chargées depuis le jar + un mots.txt perso. */
public final class Lexicon {

    /** fautif → correct. */
    public static final Map<String, String> MOTS = new HashMap<>();

    /** Verbes du 1er groupe (infinitifs en -er), sans accent. */
    public static final Set<String> VERBES_ER = new HashSet<>();

    /** Mots que le moteur doit laisser tranquilles (pseudos, noms propres, jargon). */
    public static final Set<String> BLANC = new HashSet<>();

    // ---- Ensembles de la grammaire ----

    /** Sujets singuliers. */
    public static final Set<String> SUJET_SING = set("il", "elle", "on", "ça", "ca", "c'", "qui",
            "celui", "celle", "quelqu'un", "chacun", "n'", "y", "ceci", "cela");

    /** Sujets qui appellent "a" (pas "ont"). */
    public static final Set<String> SUJET_AVOIR = set("il", "elle", "on", "ça", "ca", "qui",
            "celui", "celle", "chacun", "quelqu'un", "personne", "tout", "y");

    /** Sujets pluriels. */
    public static final Set<String> SUJET_PLUR = set("ils", "elles", "qui", "ceux", "celles",
            "gens", "joueurs", "admins", "serveurs", "tous", "toutes", "certains", "beaucoup",
            "plusieurs", "eux", "n'");

    /** Clitiques pouvant se placer entre le sujet et le verbe. */
    public static final Set<String> CLITIQUES = set("ne", "n'", "se", "s'", "me", "m'", "te",
            "t'", "le", "la", "les", "lui", "leur", "y", "en", "l'");

    /** Formes conjuguées des verbes courants + verbes de jeu. */
    public static final Set<String> VERBES_CONJ = set(
            "est", "était", "sera", "serait", "sont", "étaient", "a", "avait", "aura", "aurait",
            "ont", "avaient", "va", "allait", "ira", "vont", "fait", "faisait", "fera", "font",
            "dit", "disait", "peut", "pouvait", "pourra", "peuvent", "veut", "voulait", "voudra",
            "veulent", "doit", "devait", "devra", "doivent", "sait", "savait", "vient", "venait",
            "prend", "met", "mets", "sert", "servait", "marche", "marchait", "arrive", "arrivait",
            "dépend", "existe", "reste", "restait", "passe", "passait", "coûte", "semble",
            "paraît", "suffit", "change", "aide", "gêne", "plaît", "tourne", "tournait", "bug",
            "bugue", "lag", "lague", "crash", "crashe", "ressemble", "dure", "compte", "revient",
            "mérite", "rend", "donne", "risque", "commence", "finit", "cherche", "manque",
            "traîne", "casse", "avance", "devrait", "pourrait", "faudrait", "voudrait",
            "vaudrait", "vaut", "devient", "devenait", "permet", "permettait", "empêche",
            "oblige", "provoque", "bloque", "fonctionne", "fonctionnait", "marchera", "deviendra",
            "rendra", "donnera", "servira", "prendra", "changera", "aidera", "suffirait",
            "appartient", "concerne", "intéresse");

    /** Commandes qui prennent une cible avant le message. */
    public static final Set<String> CMD_AVEC_CIBLE = set(
            "msg", "tell", "w", "whisper", "m", "t", "pm", "dm", "mp", "message", "envoyer", "mail", "tellme");

    /** Commandes dont tout le reste est le message. */
    public static final Set<String> CMD_TEXTE = set(
            "r", "reply", "rep", "repondre", "me", "say", "s", "shout", "global", "g",
            "local", "l", "chat", "c", "ac", "hc", "party", "p", "guild", "gu", "faction", "f",
            "team", "tc", "staff", "helpop", "ticket", "annonce", "broadcast", "bc");

    /** Formes du verbe être. */
    public static final Set<String> ETRE = set("est", "sont", "suis", "es", "sommes", "êtes",
            "était", "étais", "étaient", "sera", "seront", "serait", "seraient", "c'est",
            "s'est", "n'est", "était");

    /**
     * Nouns that pair with avoir in set phrases such as "avoir faim", "avoir besoin" or "avoir
     * raison", listed in their bare lowercase form.
     */
    public static final Set<String> APRES_AVOIR = set("envie", "marre", "faim", "soif", "peur",
            "raison", "tort", "besoin", "mal", "froid", "chaud", "honte", "confiance", "hâte",
            "sommeil", "chance", "cours", "lieu", "tendance", "conscience", "honneur", "plaisir",
            "horreur", "pitié", "courage", "patience", "affaire", "recours", "droit", "accès",
            "rendez-vous", "idée");

    /** Déterminants singuliers, féminins puis masculins. */
    public static final Set<String> DET_FEM_SG = set("la", "une", "ma", "ta", "sa", "cette",
            "toute", "quelle");
    public static final Set<String> DET_MAS_SG = set("le", "un", "mon", "ton", "son", "ce",
            "cet", "tout", "quel");

    /** Déterminants pluriels. */
    public static final Set<String> DET_PLURIEL = set("les", "des", "ces", "mes", "tes", "ses",
            "nos", "vos", "leurs", "plusieurs", "quelques", "certains", "certaines", "divers",
            "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf", "dix", "onze",
            "douze", "quinze", "vingt", "trente", "quarante", "cinquante", "cent", "mille");

    /** Noms fréquents après "ce". */
    public static final Set<String> NOMS_APRES_CE = set("soir", "matin", "midi", "jour", "moment",
            "coup", "truc", "mec", "type", "genre", "mois", "an", "temps", "monde", "prix",
            "serveur", "plugin", "event", "week", "weekend", "point", "cas", "sujet", "problème",
            "probleme", "message", "joueur", "mode", "systeme", "système", "debat", "débat",
            "projet", "endroit");

    // ---- Conjugaison avec je / tu ----

    public static final Map<String, String> AVEC_JE = map("peut", "peux", "veut", "veux", "doit",
            "dois", "va", "vais", "fait", "fais", "sait", "sais", "dit", "dis", "voit", "vois",
            "vient", "viens", "prend", "prends", "met", "mets", "sort", "sors", "part", "pars",
            "sent", "sens", "perd", "perds");

    /**
     * Unlike AVEC_JE, it also maps "est" to "es" and "a" to "as". It turns "va" into "vas" rather
     * than "vais", and adds the pair "rappel" to "rappelles".
     */
    public static final Map<String, String> AVEC_TU = map("peut", "peux", "veut", "veux", "doit",
            "dois", "va", "vas", "est", "es", "a", "as", "fait", "fais", "sait", "sais", "dit",
            "dis", "voit", "vois", "vient", "viens", "prend", "prends", "met", "mets", "rappel",
            "rappelles");

    // ---- Accord passé composé ----

    /** Formes des auxiliaires avoir et être. */
    public static final Set<String> AUX = set("ai", "as", "a", "avons", "avez", "ont", "avait",
            "avais", "avaient", "aura", "auras", "aurait", "auraient", "est", "sont", "suis",
            "es", "sommes", "êtes", "était", "étais", "étaient", "sera", "seront", "serait",
            "été", "s'est", "c'est", "m'a", "t'a", "l'a", "n'a", "n'ai", "s'était", "c'était",
            "m'était", "n'était", "s'étaient", "j'avais", "j'ai", "n'avait", "n'avais", "s'étais");

    /** Mots qui appellent un infinitif derrière eux. */
    public static final Set<String> DECLENCHE_INF = set("de", "d'", "à", "a", "pour", "sans",
            "faut", "va", "vais", "vas", "allez", "allons", "vont", "peut", "peux", "pouvez",
            "doit", "dois", "devez", "veut", "veux", "voulez", "faire", "laisser", "savoir",
            "aller", "venir", "afin", "vient", "commence", "continue", "arrête", "essaye",
            "essaie", "évite");

    /**
     * Besides articles and possessives, this set also holds words such as "cause", "part",
     * "propos" and "côté". These words appear in APRES_A_FORT as well.
     */
    public static final Set<String> DETERMINANT = set("le", "la", "les", "l'", "un", "une", "des",
            "du", "de", "d'", "ce", "cet", "cette", "ces", "mon", "ma", "mes", "ton", "ta", "tes",
            "son", "sa", "ses", "notre", "nos", "votre", "vos", "leur", "leurs", "quel", "quelle",
            "quelques", "chaque", "tout", "toute", "tous", "toutes", "quoi", "cause", "part",
            "titre", "peu", "propos", "moitié", "nouveau", "fond", "côté");

    /**
     * Verb forms commonly used with a reflexive pronoun, as in "se trouve" or "se souvient"; only
     * these listed forms are matched.
     */
    public static final Set<String> PRONOMINAUX = set("trouve", "trouvent", "passe", "passent",
            "souvient", "souviennent", "rappelle", "rappellent", "retrouve", "casse", "lance",
            "déroule", "produit", "situe", "plaint", "moque");

    /**
     * Both "completement" and "complètement" are listed, so the unaccented spelling is matched
     * too.
     */
    public static final Set<String> ADVERBES = set("pas", "plus", "jamais", "vraiment", "bien",
            "mal", "déjà", "encore", "toujours", "peut-être", "carrément", "totalement",
            "completement", "complètement", "quasi", "quasiment");

    /** Mots en -er qui ne sont pas des verbes. */
    public static final Set<String> PAS_UN_VERBE = set("hier", "cher", "fier", "hiver", "mer",
            "fer", "amer", "léger", "premier", "dernier", "entier", "particulier", "quartier",
            "clavier", "papier", "cahier", "ouvrier", "escalier", "métier", "pied", "sanglier",
            "février", "janvier", "acier", "loyer", "foyer", "danger", "berger", "verger",
            "boucher", "rocher", "clocher", "plancher", "chantier", "sentier", "panier",
            "grenier");

    /**
     * Words that follow "à" in fixed phrases such as "à cause", "à part" or "à propos". "fond" is
     * listed twice, but the HashSet keeps one copy.
     */
    public static final Set<String> APRES_A_FORT = set("quoi", "cause", "part", "titre", "propos",
            "peu", "moitié", "arrache", "aise", "heure", "époque", "fond", "côté", "nouveau",
            "condition", "priori", "peine", "force", "volonté", "distance", "chaque", "tous",
            "toutes", "personne", "jamais", "fond", "venir", "moins", "plus", "coup", "mort",
            "moi", "toi", "lui", "eux", "nous", "vous", "elles");

    /** Forme singulière → forme plurielle du verbe. */
    public static final Map<String, String> VERS_PLURIEL = map("fasse", "fassent", "est", "sont",
            "a", "ont", "va", "vont", "fait", "font", "peut", "peuvent", "veut", "veulent", "doit",
            "doivent", "sait", "savent", "dit", "disent", "prend", "prennent", "met", "mettent",
            "vient", "viennent", "avait", "avaient", "était", "étaient", "sera", "seront", "aura",
            "auront", "ferait", "feraient", "aurait", "auraient", "serait", "seraient");

    // ---- chargement ----

    private static Map<String, String> map(String... kv) {
        // Reads the arguments as key, value pairs, and a later duplicate key overwrites an earlier
        // one.
        Map<String, String> m = new HashMap<>();
        // The i + 1 < length test drops an unpaired trailing key. For example, map("a", "b", "c")
        // yields {a=b}, because at i = 2 the test 3 < 3 fails.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static Set<String> set(String... w) {
        // Returns a mutable HashSet, so duplicate literals collapse into one entry.
        return new HashSet<>(Arrays.asList(w));
    }

    /** Lit les ressources du jar puis mots.txt et ignorer.txt du dossier de config (créés s'ils manquent). */
    public static void load(Path configDir) {
        // Only the three loaded tables are cleared, so calling load again does not keep stale
        // entries. The literal grammar sets stay as built.
        MOTS.clear();
        VERBES_ER.clear();
        BLANC.clear();
        // The jar pairs are read before the personal file. A personal line whose normalized key
        // matches a jar entry therefore replaces it in MOTS.
        readPairs(resource("/frcorrector/mots.txt"));
        // VERBES_ER comes only from the jar; no personal file feeds it.
        readList(resource("/frcorrector/verbes.txt"), VERBES_ER);

        // Any exception in this block skips the rest of it. For example, if mots.txt cannot be
        // created, ignorer.txt is never read and BLANC stays empty. Speller.load still runs,
        // because it comes after the catch.
        try {
            Files.createDirectories(configDir);
            Path perso = configDir.resolve("mots.txt");
            // The template is written only when the file is absent, so the user's later edits are
            // never overwritten.
            if (Files.notExists(perso)) {
                Files.writeString(perso,
                        "# Tes corrections perso, format : fautif=correct\n"
                        + "# Exemple :\n# stp=s'il te plaît\n",
                        StandardCharsets.UTF_8);
            }
            // forEachLine closes the reader it wraps around this stream, and closing that reader
            // also closes the stream.
            readPairs(Files.newInputStream(perso));

            Path blanc = configDir.resolve("ignorer.txt");
            if (Files.notExists(blanc)) {
                // The default file holds two placeholder names, and these are loaded into BLANC
                // like any other entry until the user edits them.
                Files.writeString(blanc,
                        "# Un mot par ligne : jamais corrige (pseudos, noms d'items...)\nPseudoA\nPseudoB\n",
                        StandardCharsets.UTF_8);
            }
            readList(Files.newInputStream(blanc), BLANC);
        } catch (Exception ignored) {
            // lecture seule ou pas permis : on garde les données du jar
        }

        // BLANC is already filled at this point, so Speller.load receives the final ignore list.
        Speller.load(
                resource("/frcorrector/lexique.txt.gz"),
                resource("/frcorrector/jargon.txt"),
                resource("/frcorrector/frequents.txt"),
                BLANC);
    }

    /**
     * getResourceAsStream returns null for a path absent from the jar. forEachLine treats that as
     * an empty file.
     */
    private static InputStream resource(String path) {
        return Lexicon.class.getResourceAsStream(path);
    }

    private static void readPairs(InputStream in) {
        forEachLine(in, line -> {
            // Only the first '=' splits the line, so the value keeps any later '=' characters.
            int eq = line.indexOf('=');
            // A line with no '=' (eq = -1) or one that starts with '=' (eq = 0) has no key and is
            // skipped.
            if (eq <= 0) return;
            // The key is normalized so it matches how lookups normalize words, but the value is
            // kept as written and only trimmed. For example, "stp = s'il te plaît" stores the
            // value "s'il te plaît" under the normalized key "stp".
            String k = Tokenizer.norm(line.substring(0, eq).trim());
            String v = line.substring(eq + 1).trim();
            // A pair whose key is empty after normalizing, or whose value is empty, is skipped.
            if (!k.isEmpty() && !v.isEmpty()) MOTS.put(k, v);
        });
    }

    private static void readList(InputStream in, Set<String> target) {
        forEachLine(in, line -> {
            // Entries are normalized and then stripped of accents, so VERBES_ER and BLANC hold
            // unaccented forms, and duplicates collapse.
            target.add(Tokenizer.deaccent(Tokenizer.norm(line.trim())));
        });
    }

    private static void forEachLine(InputStream in, Consumer<String> fn) {
        // A null stream counts as an empty source rather than an error.
        if (in == null) return;
        // The input is decoded as UTF-8, which the accented words in the files rely on.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Lines are trimmed before the checks, so an indented "#" line still counts as a
                // comment and a whitespace-only line is skipped.
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                fn.accept(line);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every member is static, and the private constructor prevents instances.
     */
    private Lexicon() {
    }
}
