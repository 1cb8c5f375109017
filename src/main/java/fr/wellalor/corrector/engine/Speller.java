package fr.wellalor.corrector.engine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

/** Ortho français : dictionnaire paginé par longueur, tags grammaticaux,
 *  distance d'édition qui ignore les accents. 100 % local. */
public final class Speller {

    /** Dictionnaire paginé par longueur de mot : binary search. */
    private static final int LONGUEUR_MAX = 40;
    private static final int LONGUEUR_MINI = 5;
    private static final int LONGUEUR_MINI_ACCENT = 3;
    /**
     * Indexed by word length; slots 0 and 1 stay empty. Lookups use binary search, so the file
     * must list each length's words in String.compareTo order, because load keeps file order and
     * does not sort.
     */
    private static String[][] parLongueur = new String[LONGUEUR_MAX][];
    /** Tags grammaticaux (alignés sur parLongueur). */
    private static int[][] etiquettes = new int[LONGUEUR_MAX][];
    /** Candidats triés, groupés par « première lettre sans accent + longueur ». */
    private static Map<String, String[]> paquets = new HashMap<>();
    private static final Set<String> JARGON = new HashSet<>();
    private static final Set<String> FREQUENTS = new HashSet<>();
    /**
     * Set only after the tables are assigned; it is volatile so a thread that reads true also sees
     * those tables.
     */
    private static volatile boolean pret = false;

    /** Elisions reconnues. */
    private static final Set<String> ELISIONS = new HashSet<>(Arrays.asList(
        "l'", "d'", "j'", "n'", "s'", "c'", "m'", "t'", "qu'", "jusqu'", "lorsqu'",
        "puisqu'", "quoiqu'", "aujourd'"));

    /** Drapeaux des tags grammaticaux. */
    public static final int NOM = 1;
    /**
     * Each flag is its own bit, so an entry's tags combine with | and est() tests any one of them.
     */
    public static final int ADJ = 2;
    public static final int VER = 4;
    public static final int INF = 8;
    public static final int PPAS = 16;
    public static final int ADV = 32;
    public static final int DET = 64;
    public static final int PRO = 128;
    public static final int PREP = 256;
    public static final int CONJ = 512;
    public static final int NPR = 1024;
    public static final int MAS = 2048;
    public static final int FEM = 4096;
    public static final int SG = 8192;
    public static final int PL = 16384;
    public static final int INV = 32768;
    public static final int P3SG = 65536;
    public static final int P3PL = 131072;
    public static final int P1SG = 262144;
    public static final int P2SG = 524288;
    public static final int IMPE = 1048576;

    public static boolean estPret() { return pret; }

    /** Charge le dico et les listes, lus en UTF-8 (quel que soit le défaut de la JVM). */
    public static void load(InputStream dicoGz, InputStream jargon,
                            InputStream frequents, Collection<String> extra) {
        List<List<String>> motsPar = new ArrayList<>();
        for (int i = 0; i < LONGUEUR_MAX; i++) motsPar.add(new ArrayList<>());
        lire(jargon, mot -> JARGON.add(mot));
        lire(frequents, mot -> FREQUENTS.add(mot));
        // Extra words get the token normalisation (curly apostrophe to straight), which lire does
        // not apply.
        if (extra != null) for (String w : extra) JARGON.add(Tokenizer.norm(w));
        List<List<Integer>> tagsPar = new ArrayList<>();
        for (int i = 0; i < LONGUEUR_MAX; i++) tagsPar.add(new ArrayList<>());
        if (dicoGz != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(dicoGz), StandardCharsets.UTF_8), 65536)) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Format "forme\tHEXTAGS" ; sans tags : forme seule.
                    int tab0 = line.indexOf('\t');
                    String mot = tab0 < 0 ? line : line.substring(0, tab0);
                    int tag = 0;
                    if (tab0 >= 0) {
                        // Tags are hex: "2801" gives 0x2801 = NOM|MAS|SG (1 + 2048 + 8192).
                        try { tag = Integer.parseInt(line.substring(tab0 + 1).trim(), 16); }
                        catch (NumberFormatException ignore) { /* tags malformés : mot gardé */ }
                    }
                    int n = mot.length();
                    // Words of length 1 or 40+ are dropped. The tag is added with its word so the
                    // two lists stay aligned.
                    if (n >= 2 && n < LONGUEUR_MAX) {
                        motsPar.get(n).add(mot);
                        tagsPar.get(n).add(tag);
                    }
                }
            } catch (Exception e) {
                // Dico indisponible : on garde le jargon, le correcteur reste dégradé mais sûr.
            }
        }
        // Built in locals and assigned only after the stream ends. If the read fails midway, the
        // lines read so far are kept.
        String[][] tab = new String[LONGUEUR_MAX][];
        int[][] tg = new int[LONGUEUR_MAX][];
        Map<String, String[]> pq = new HashMap<>();
        for (int n = 0; n < LONGUEUR_MAX; n++) {
            List<String> l = motsPar.get(n);
            tab[n] = l.toArray(new String[0]);
            List<Integer> lt = tagsPar.get(n);
            int[] t = new int[lt.size()];
            for (int i = 0; i < t.length; i++) t[i] = lt.get(i);
            tg[n] = t;
            Map<Character, List<String>> parLettre = new HashMap<>();
            for (String w : l)
                parLettre.computeIfAbsent(sansAccent(w.charAt(0)),
                    c -> new ArrayList<>()).add(w);
            for (Map.Entry<Character, List<String>> e : parLettre.entrySet())
                pq.put(e.getKey() + ":" + n, e.getValue().toArray(new String[0]));
        }
        parLongueur = tab;
        etiquettes = tg;
        paquets = pq;
        pret = true;
    }

    private static void lire(InputStream in, Consumer<String> fn) {
        if (in == null) return;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Lists are lowercased. Blank lines and lines starting with # are skipped.
                line = line.trim().toLowerCase();
                if (!line.isEmpty() && !line.startsWith("#")) fn.accept(line);
            }
        } catch (Exception e) { /* omission tolérée : liste incomplète, pas de plantage */ }
    }

    /** Mot courant : présent dans la liste des mots fréquents. */
    public static boolean estFrequent(String mot) { return FREQUENTS.contains(mot); }

    /** Candidats du paquet (préfixé) : null si absent. */
    static String[] paquet(String cle) { return paquets.get(cle); }

    public static int taille() {
        int t = 0;
        // Null until the first load.
        for (String[] a : parLongueur) if (a != null) t += a.length;
        return t;
    }

    /** Tags grammaticaux d'une entrée du dico (0 si absente). */
    public static int tags(String mot) {
        if (mot == null || mot.isEmpty()) return 0;
        int n = mot.length();
        if (n >= LONGUEUR_MAX) return 0;
        String[] a = parLongueur[n];
        if (a == null) return 0;
        int i = Arrays.binarySearch(a, mot);
        if (i < 0) return 0;
        int[] t = etiquettes[n];
        return (t != null && i < t.length) ? t[i] : 0;
    }

    public static boolean est(String mot, int drapeau) { return (tags(mot) & drapeau) != 0; }

    /** Verbe fléchi présent dans le dico (tag VER). */
    public static boolean estVerbeConjugue(String mot) {
        return est(mot, VER);
    }

    public static boolean connu(String mot) {
        // Empty input and words of 40+ chars always count as known, so they are never flagged.
        if (mot == null || mot.isEmpty()) return true; // rien à dire sur le vide
        // The lookup is case-exact against lowercased lists. A jargon word is known at any length.
        if (JARGON.contains(mot)) return true;
        int n = mot.length();
        if (n >= LONGUEUR_MAX) return true; // trop long : on n'insiste pas
        String[] a = parLongueur[n];
        return a != null && Arrays.binarySearch(a, mot) >= 0;
    }

    /** Meilleure correction proposée, ou null si le mot est correct/incompréhensible.
     *  Si l'original a des accents, ils priment (faute sans accent, pas accentuée). */
    public static String suggestion(String mot) {
        if (!pret || mot == null) return null;
        String prefixe = "", corps = mot;
        // Only the last straight apostrophe splits, so a curly one must be normalised beforehand.
        // A prefix not in ELISIONS gives no suggestion at all.
        int ap = mot.lastIndexOf('\'');
        if (ap >= 0) {
            prefixe = mot.substring(0, ap + 1);
            corps = mot.substring(ap + 1);
            if (!ELISIONS.contains(prefixe)) return null;
        }
        int taille = corps.length();
        // Bodies of 1 or 2 letters are never corrected.
        if (taille < LONGUEUR_MINI_ACCENT) return null;
        if (connu(corps)) return null; // correct ou jargon : ne pas toucher
        // Length 3–4 allows 0, 5–7 allows 1, and 8+ allows 2. At 0 only accent changes qualify,
        // since same-base substitutions cost nothing: "etre" can become "être".
        int maxDist = taille < LONGUEUR_MINI ? 0 : (taille >= 8 ? 2 : 1);
        List<String> meilleurs = new ArrayList<>();
        // Starts at the cap and only shrinks. Passing it to distance lets weaker candidates be cut
        // early.
        int meilleureDist = maxDist;
        char c0 = sansAccent(corps.charAt(0));
        // D'abord le bon « pâté » de première lettre (accès direct, rapide) ; ce n'est
        // qu'en cas d'échec qu'on balaie tout.
        for (int n = corps.length() - maxDist; n <= corps.length() + maxDist; n++) {
            if (n < 2 || n >= LONGUEUR_MAX) continue;
            // Buckets are keyed by base first letter, so a typo in the first letter is found only
            // by the scan below.
            String[] paquet = paquets.get(c0 + ":" + n);
            if (paquet == null) continue;
            for (String cand : paquet) {
                int d = distance(corps, cand, meilleureDist);
                if (d < 0) continue;
                if (d < meilleureDist) { meilleureDist = d; meilleurs.clear(); meilleurs.add(cand); }
                else if (d == meilleureDist && meilleurs.size() < 24) meilleurs.add(cand);
            }
        }
        if (meilleurs.isEmpty()) {
            // Scans all lengths ±1 whatever maxDist is. distance still rejects length gaps above
            // meilleureDist, so at 0 only equal lengths pass.
            for (int n = corps.length() - 1; n <= corps.length() + 1; n++) {
                if (n < 2 || n >= LONGUEUR_MAX) continue;
                String[] a = parLongueur[n];
                if (a == null) continue;
                for (String cand : a) {
                    int d = distance(corps, cand, meilleureDist);
                    if (d < 0) continue;
                    if (d < meilleureDist) { meilleureDist = d; meilleurs.clear(); meilleurs.add(cand); }
                    else if (d == meilleureDist && meilleurs.size() < 24) meilleurs.add(cand);
                }
            }
        }
        String choisi = departager(corps, meilleurs);
        if (choisi == null) return null;
        // The elision prefix is put back exactly as typed.
        return prefixe + choisi;
    }

    /** Départage non ambigu obligatoire, plus 1..n critères indicatifs. */
    private static String departager(String mot, List<String> candidats) {
        // Filters run in order, and each one that would empty the list is skipped. Only the final
        // prefix step can return null with candidates left.
        if (candidats.isEmpty()) return null;
        // Indicatif : accents identiques à l'original, s'il en existe une telle.
        List<String> compatibles = new ArrayList<>();
        for (String c : candidats) if (accentsCompatibles(mot, c)) compatibles.add(c);
        if (!compatibles.isEmpty()) candidats = compatibles;
        // Dédoublonnage : é/è valent autant — on garde le premier.
        List<String> uniques = new ArrayList<>();
        for (String c : candidats) {
            boolean dejaVu = false;
            // Only é and è count as equal; the first spelling met wins.
            for (String u : uniques) if (memeMot(u, c)) { dejaVu = true; break; }
            if (!dejaVu) uniques.add(c);
        }
        if (uniques.size() == 1) return uniques.get(0);
        // Indicatif : même finale que l'original.
        char fin = sansAccent(mot.charAt(mot.length() - 1));
        List<String> memeFin = new ArrayList<>();
        for (String c : uniques)
            if (sansAccent(c.charAt(c.length() - 1)) == fin) memeFin.add(c);
        List<String> reste = memeFin.isEmpty() ? uniques : memeFin;
        if (reste.size() == 1) return reste.get(0);
        // Indicatif : liste des termes courants.
        List<String> courants = new ArrayList<>();
        for (String c : reste) if (FREQUENTS.contains(c)) courants.add(c);
        if (courants.size() == 1) return courants.get(0);
        if (!courants.isEmpty()) reste = courants;
        // Tie-break final : préfixe commun le plus long (sans accent).
        int meilleur = -1; String gagnant = null; boolean exaequo = false;
        for (String c : reste) {
            int n = prefixeCommun(mot, c);
            if (n > meilleur) { meilleur = n; gagnant = c; exaequo = false; }
            else if (n == meilleur) exaequo = true;
        }
        if (exaequo || gagnant == null) return null;
        // The winner must share at least 3 base letters with words of 6+ chars, and 2 otherwise.
        int mini = mot.length() >= 6 ? LONGUEUR_MINI_ACCENT : 2;
        return prefixeCommun(mot, gagnant) >= mini ? gagnant : null;
    }

    /** Le mot sans ses accents. */
    static String deacc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) b.append(sansAccent(s.charAt(i)));
        return b.toString();
    }

    /** Même mot à l'accent près (é/è). */
    private static boolean memeMot(String a, String b) {
        if (a.length() != b.length()) return false;
        for (int i = 0; i < a.length(); i++) {
            char x = a.charAt(i), y = b.charAt(i);
            if (x != y) {
                boolean variante = (x == 'é' || x == 'è') && (y == 'é' || y == 'è');
                if (!variante) return false;
            }
        }
        return true;
    }

    /**
     * Every accented letter typed must reappear unchanged at the same place; unaccented letters
     * impose nothing.
     */
    private static boolean accentsCompatibles(String tape, String candidat) {
        if (tape.length() != candidat.length()) return true; // lettres différentes : pas de jugement
        for (int i = 0; i < tape.length(); i++) {
            char c = tape.charAt(i);
            if (c != sansAccent(c) && candidat.charAt(i) != c) return false;
        }
        return true;
    }

    private static int prefixeCommun(String a, String b) {
        int n = Math.min(a.length(), b.length()), i = 0;
        while (i < n && sansAccent(a.charAt(i)) == sansAccent(b.charAt(i))) i++;
        return i;
    }

    /** Distance de Levenshtein pondérée : substitution entre lettres de même base = 0,
     *  autres = 1, insertion / suppression = 1. Un maximum abandonne tôt (perf). */
    static int distance(String a, String b, int max) {
        int la = a.length(), lb = b.length();
        // When the length gap alone exceeds max, the result is -1 without building the table.
        if (Math.abs(la - lb) > max) return -1;
        int[] prec = new int[lb + 1], cour = new int[lb + 1];
        for (int j = 0; j <= lb; j++) prec[j] = j;
        for (int i = 1; i <= la; i++) {
            cour[0] = i;
            int mini = cour[0];
            char ca = sansAccent(a.charAt(i - 1));
            // Only cells within max of the diagonal are computed; outside them the distance is
            // above max anyway.
            int deb = Math.max(1, i - max), fin = Math.min(lb, i + max);
            // Sentinel left of the band, so cour[j-1] never reads a value from two rows back.
            if (deb > 1) cour[deb - 1] = max + 1;
            for (int j = deb; j <= fin; j++) {
                int cout = (ca == sansAccent(b.charAt(j - 1))) ? 0 : 1;
                int v = Math.min(Math.min(cour[j - 1] + 1, prec[j] + 1), prec[j - 1] + cout);
                cour[j] = v;
                if (v < mini) mini = v;
            }
            // Sentinel right of the band, read as prec[j] on the next row.
            if (fin < lb) cour[fin + 1] = max + 1;
            if (mini > max) return -1; // la colonne ne peut plus tomber sous le maximum
            // The rows swap, so after the loop prec holds the last row.
            int[] tmp = prec; prec = cour; cour = tmp;
        }
        int d = prec[lb];
        // Anything above max returns -1 rather than the true distance. Example: distance("ete",
        // "été", 0) = 0.
        return d > max ? -1 : d;
    }

    /** é→e, â→a… (minuscules), æ→a, œ→o ; les autres caractères restent tels quels. */
    static char sansAccent(char c) {
        // Lowercase only: 'É' stays 'É'. œ and æ map to one letter, so "oeuvre" and "œuvre" differ
        // in length by one.
        return switch (c) {
            case 'à', 'á', 'â', 'ã', 'ä' -> 'a';
            case 'ç' -> 'c';
            case 'è', 'é', 'ê', 'ë' -> 'e';
            case 'ì', 'í', 'î', 'ï' -> 'i';
            case 'ñ' -> 'n';
            case 'ò', 'ó', 'ô', 'õ', 'ö' -> 'o';
            case 'ù', 'ú', 'û', 'ü' -> 'u';
            case 'ý', 'ÿ' -> 'y';
            case 'œ' -> 'o';
            case 'æ' -> 'a';
            default -> c;
        };
    }

    private Speller() {}
}
