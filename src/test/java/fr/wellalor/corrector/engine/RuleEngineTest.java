/*
 * Checks RuleEngine.analyse, through its corrected text and its change ranges, against the lexicon
 * that Lexicon.load builds from a temporary folder. The lexicon is static state: load runs once
 * before all tests, and personalFiles reloads it from its own folder after rewriting the personal
 * files.
 */
package fr.wellalor.corrector.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine on the shipped data, loaded as the mod loads it. */
class RuleEngineTest {

    @BeforeAll
    static void charger(@TempDir Path dir) {
        // The folder is empty, so load writes mots.txt and ignorer.txt with their defaults, as on
        // a first start.
        Lexicon.load(dir);
    }

    /**
     * false leaves the first letter as typed; passing true capitalises it, as the "Salut" case
     * shows.
     */
    private static String corrige(String texte) {
        return RuleEngine.analyse(texte, false).corrected;
    }

    @Test
    void dictionaryAndSpellingPasses() {
        assertEquals("problème", corrige("problme"));
        assertEquals("j'ai faim", corrige("jai faim"));
        assertEquals("c'est bon", corrige("cest bon"));
    }

    @Test
    void homophones() {
        assertEquals("il est content", corrige("il et content"));
        assertEquals("ça va", corrige("sa va"));
        assertEquals("ce soir", corrige("se soir"));
        assertEquals("on va", corrige("ont va"));
        assertEquals("mais je pense que oui", corrige("mes je pense que oui"));
        assertEquals("ils sont partis", corrige("ils son partis"));
        assertEquals("c'est bon", corrige("s'est bon"));
        assertEquals("où est le village", corrige("ou est le village"));
        assertEquals("je suis là-bas", corrige("je suis la bas"));
        assertEquals("à faire", corrige("a faire"));
        assertEquals("il a mangé", corrige("il à mangé"));
    }

    @Test
    void agreement() {
        assertEquals("tu manges", corrige("tu mange"));
        // A verb form that is not third person singular still takes the -s.
        assertEquals("je finis", corrige("je fini"));
        assertEquals("les petits chats", corrige("les petit chat"));
        assertEquals("j'ai mangé", corrige("j'ai manger"));
        assertEquals("la porte est fermée", corrige("la porte est fermé"));
    }

    @Test
    void punctuationCapitalAndChangePositions() {
        assertEquals("salut, tu vas bien", corrige("salut , tu vas bien"));
        assertEquals("salut, tu vas bien; moi aussi", corrige("salut,tu vas bien;moi aussi"));
        assertEquals("Salut tout le monde", RuleEngine.analyse("salut tout le monde", true).corrected);
        RuleEngine.Result r = RuleEngine.analyse("les petit chat", false);
        assertEquals(2, r.changes.size());
        // Ranges are a start and an exclusive end in the corrected text: "petits" spans 4 to 10
        // and "chats" 11 to 16 in "les petits chats".
        assertArrayEquals(new int[]{4, 10}, r.changes.get(0));
        assertArrayEquals(new int[]{11, 16}, r.changes.get(1));
    }

    @Test
    void chatCommands() {
        RuleEngine.Result r = RuleEngine.analyse("/msg Bob jai faim", true);
        assertEquals("/msg Bob j'ai faim", r.corrected);
        // Offsets count the whole line: "/msg Bob " is 9 characters, so "j'ai" spans 9 to 13.
        assertArrayEquals(new int[]{9, 13}, r.changes.get(0));
        assertEquals("/r j'ai faim", corrige("/r jai faim"));
        // For /gamemode nothing after the command is corrected, unlike /msg and /r.
        assertEquals("/gamemode creative jai", corrige("/gamemode creative jai"));
    }

    @Test
    void correctSentenceIsLeftAlone() {
        RuleEngine.Result r = RuleEngine.analyse("il est content et je suis là", false);
        assertFalse(r.hasChanges());
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void personalFiles(@TempDir Path dir) throws Exception {
        Lexicon.load(dir);
        assertTrue(Files.readString(dir.resolve("mots.txt")).contains("fautif=correct"));
        assertTrue(Files.exists(dir.resolve("ignorer.txt")));
        assertEquals("beaucoup", corrige("bcp"));
        // The defaults written by load already map bcp and problem.
        assertEquals("problème", corrige("problem"));

        Files.writeString(dir.resolve("mots.txt"), "bcp=vraiment beaucoup\n");
        Files.writeString(dir.resolve("ignorer.txt"), "problem\n");
        // After this reload the new two-word mots.txt entry replaces the default for bcp, and a
        // word listed in ignorer.txt is left as typed.
        Lexicon.load(dir);
        assertEquals("vraiment beaucoup", corrige("bcp"));
        assertEquals("problem", corrige("problem"));
    }
}
