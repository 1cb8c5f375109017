// Makes lexique.txt.gz, verbes.txt and frequents.txt from LanguageTool's french.dict
// (org.languagetool:french-pos-dict:0.7, CC BY-SA 4.0). Not part of the mod nor of the build;
// README says how it is run; it reads the flags from the built mod classes (target/classes).
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import fr.wellalor.corrector.engine.Tokenizer;

import morfologik.stemming.Dictionary;
import morfologik.stemming.DictionaryLookup;
import morfologik.stemming.WordData;

import static fr.wellalor.corrector.engine.Speller.*;

/**
 * Reads each dictionary entry once and builds three sorted outputs: a map from each lowercased
 * form to the OR of the flag bits of all its tags, the set of forms with frequency M or above, and
 * the set of accent-stripped "er" infinitives with frequency H or above.
 */
public class Lexique {
    public static void main(String[] args) throws Exception {
        // args[0] is the dictionary file and args[1] the output directory; a missing argument
        // throws before anything is written.
        Dictionary dico = Dictionary.read(Paths.get(args[0]));
        Path sortie = Paths.get(args[1]);
        // TreeMap and TreeSet keep the output sorted and free of duplicates, so a form that occurs
        // under several tags ends up on one line.
        Map<String, Integer> formes = new TreeMap<>();
        TreeSet<String> verbes = new TreeSet<>(), frequents = new TreeSet<>();
        for (WordData w : new DictionaryLookup(dico)) {
            String forme = w.getWord().toString().toLowerCase();
            String tag = w.getTag().toString();
            // The last character is a frequency letter, A (rare) to Z (frequent).
            char frequence = tag.charAt(tag.length() - 1);
            // Once the frequency letter is dropped, champs[0] is the word class and the other
            // fields are its features; an empty tag would make charAt throw.
            String[] champs = tag.substring(0, tag.length() - 1).trim().split("\\s+");
            // merge ORs the new bits into any earlier ones, so a form listed both as a noun and as
            // a verb keeps both bits whatever the entry order.
            formes.merge(forme, bits(champs), (a, b) -> a | b);
            if (frequence >= 'M') frequents.add(forme);
            if (frequence >= 'H' && champs[0].equals("V") && tag.contains(" inf") && forme.endsWith("er"))
                verbes.add(Tokenizer.deaccent(forme));
        }
        try (Writer o = new OutputStreamWriter(new GZIPOutputStream(
                Files.newOutputStream(sortie.resolve("lexique.txt.gz"))), StandardCharsets.UTF_8)) {
            // Each line is the form, a tab, then the bits in lowercase hex without leading zeros,
            // so bits 0x1a are written as "1a".
            for (Map.Entry<String, Integer> e : formes.entrySet())
                o.write(e.getKey() + "\t" + Integer.toHexString(e.getValue()) + "\n");
        }
        // Files.write puts each element on its own line, ended by the platform line separator, in
        // the sets' sorted order.
        Files.write(sortie.resolve("verbes.txt"), verbes, StandardCharsets.UTF_8);
        Files.write(sortie.resolve("frequents.txt"), frequents, StandardCharsets.UTF_8);
    }

    /**
     * An unknown class gives 0, but gender and number bits are still added below.
     */
    static int bits(String[] champs) {
        int b = switch (champs[0]) {
            case "N" -> NOM;
            case "J" -> ADJ;
            case "V" -> VER;
            case "A" -> ADV;
            case "D" -> DET;
            case "R" -> PRO;
            case "P" -> PREP;
            case "P+D" -> PREP | DET;
            case "P+R" -> PREP | PRO;
            case "C" -> CONJ;
            case "Z" -> NPR;
            default -> 0;
        };
        // Rejoining the fields and padding both ends with spaces makes a search such as " 3 s "
        // match whole fields only. For {"V", "ind", "pres", "3", "s"} this gives "  ind pres 3 s
        // ", whose doubled leading space does not affect the matches.
        String reste = " " + String.join(" ", champs).substring(champs[0].length()) + " ";
        // A verb form that is not a participle returns as soon as it is found to be an infinitive
        // or imperative, with no person bits. Otherwise each person and number found is ORed in,
        // so a form tagged both 1 s and 3 s gets both bits.
        if (b == VER && !reste.contains(" ppa ")) {
            if (reste.contains(" inf ")) return b | INF;
            if (reste.contains(" imp ")) return b | IMPE;
            if (reste.contains(" 1 s ")) b |= P1SG;
            if (reste.contains(" 2 s ")) b |= P2SG;
            if (reste.contains(" 3 s ")) b |= P3SG;
            if (reste.contains(" 3 p ")) b |= P3PL;
            return b;
        }
        // Past participles and all non-verbs go on to the gender and number loop; only the
        // participles get PPAS.
        if (b == VER) b |= PPAS;
        for (String c : champs) {
            switch (c) {
                case "m" -> b |= MAS;
                case "f" -> b |= FEM;
                // "e" sets both gender bits, and "sp" sets INV rather than SG and PL.
                case "e" -> b |= MAS | FEM;
                case "s" -> b |= SG;
                case "p" -> b |= PL;
                case "sp" -> b |= INV;
                default -> { }
            }
        }
        return b;
    }
}
