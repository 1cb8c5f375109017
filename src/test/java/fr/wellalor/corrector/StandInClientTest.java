/*
 * Each test starts its own JVM running standin.Launcher with this test's class path, in a fresh
 * temporary game folder, sometimes after writing a config.properties there. Input lines go to the
 * process's standard input, and a daemon thread copies every output line into a list guarded by
 * its own lock. Tests wait for given log or draw-call text, often only after an index found
 * earlier, to check what the chat line and the proposal show after each key.
 */
package fr.wellalor.corrector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as a player runs it: the stand-in client loads it, applies the mixin and plays the game. */
class StandInClientTest {
    /**
     * The "  [Tab]" hint as a printed draw call with its colour; finding it means a proposal was
     * drawn, and the lines just before it hold the proposal's pieces.
     */
    private static final String BULLE = "#FF7A7A7A \"  [Tab]\"";

    @TempDir
    Path jeu;
    private Process client;
    private Writer entree;
    /**
     * Filled by the reader thread and read by the tests, so every access locks on the list.
     */
    private final List<String> sortie = new ArrayList<>();

    /** Starts the client in the game folder and waits for the lexicon. */
    private void demarrer(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(jeu.resolve("config/frcorrector"));
            Files.writeString(jeu.resolve("config/frcorrector/config.properties"), config);
        }
        // The same java binary and class path as this test run find the launcher, the game classes
        // and the mod; errors are merged into the stream the reader copies.
        client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Launcher")
                .directory(jeu.toFile()).redirectErrorStream(true).start();
        entree = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        // The output pipe is drained continuously, or the client could block once the pipe buffer
        // fills.
        Thread lecteur = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) synchronized (sortie) { sortie.add(l); }
            } catch (Exception ignored) {
            }
        });
        lecteur.setDaemon(true);
        lecteur.start();
        // This log line comes once the mod has initialised, so no key is sent before it can react.
        attendre("mots du dictionnaire");
    }

    private void taper(String... lignes) throws Exception {
        for (String l : lignes) entree.write(l + "\n");
        entree.flush();
    }

    /** Waits for a line holding the text, printed after line {@code depuis}; returns its index. */
    private int attendre(String texte, int depuis) throws Exception {
        // Polls every 20 ms for up to 20 s; the client prints at most one frame per 50 ms tick.
        for (long fin = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < fin; Thread.sleep(20)) {
            synchronized (sortie) {
                for (int i = depuis; i < sortie.size(); i++) if (sortie.get(i).contains(texte)) return i;
            }
        }
        fail("no line with " + texte + " in:\n" + String.join("\n", sortie));
        return -1;
    }

    private int attendre(String texte) throws Exception {
        return attendre(texte, 0);
    }

    @AfterEach
    void arreter() throws Exception {
        // Closing standard input ends the game loop's input, after which the game exits; after 10
        // s the process is killed.
        client.getOutputStream().close();
        if (!client.waitFor(10, TimeUnit.SECONDS)) client.destroyForcibly();
    }

    @Test
    void startLoadsTheLexiconAndCreatesThePersonalFiles() throws Exception {
        demarrer(null);
        String log = sortie.get(attendre("[Correcteur FR]"));
        assertTrue(log.matches(".*\\[Correcteur FR\\] [1-9]\\d* regles, [1-9]\\d* verbes, [1-9]\\d* mots du dictionnaire, charges en \\d+ ms"), log);
        for (String f : new String[]{"config.properties", "mots.txt", "ignorer.txt"})
            assertTrue(Files.exists(jeu.resolve("config/frcorrector/" + f)), f);
    }

    @Test
    void f6SwitchesTheCorrectorAndSavesIt() throws Exception {
        demarrer("actif=false\n");
        taper("<f6>");
        // With no screen open, F6 goes to the registered key bindings, and the new state is
        // already in the file when this message appears.
        attendre("action bar: [Correcteur FR] active (green)");
        assertTrue(Files.readString(jeu.resolve("config/frcorrector/config.properties")).contains("actif=true"));
        taper("<f6>");
        attendre("action bar: [Correcteur FR] desactive (red)");
        assertTrue(Files.readString(jeu.resolve("config/frcorrector/config.properties")).contains("actif=false"));
    }

    @Test
    void proposalAfterTheQuietTimeThenTabAndEnterSendIt() throws Exception {
        demarrer(null);
        taper("il et content");
        int bulle = attendre(BULLE);
        // The proposal's pieces are drawn in order just before the hint: the replaced word "est",
        // then the unchanged rest.
        assertTrue(sortie.get(bulle - 1).endsWith("#FFDDDDDD \" content\""));
        assertTrue(sortie.get(bulle - 2).endsWith("#FF55FF77 \"est\""));
        taper("<tab>");
        attendre("#FFFFFFFF \"il est content\"", bulle);
        taper("<enter>");
        attendre("sent: il est content", bulle);
    }

    @Test
    void ctrlSpaceAnalysesAtOnceWhenAutoIsOff() throws Exception {
        demarrer("auto=false\n");
        taper("sa va");
        attendre("#FFFFFFFF \"sa va\"");
        Thread.sleep(1000);
        synchronized (sortie) { assertFalse(String.join("\n", sortie).contains(BULLE)); }
        taper("<ctrl+space>");
        attendre("#FF55FF77 \"ça\"");
    }

    @Test
    void ctrlZGivesBackTheTextFromBeforeTab() throws Exception {
        demarrer(null);
        taper("il et content");
        attendre(BULLE);
        taper("<tab>");
        int applique = attendre("#FFFFFFFF \"il est content\"");
        taper("<ctrl+z>");
        // Searching after the applied frame keeps the earlier frame, which showed this same text
        // before Tab, from matching.
        attendre("#FFFFFFFF \"il et content\"", applique);
        taper("<enter>");
        attendre("sent: il et content", applique);
    }

    @Test
    void escapeHidesTheProposalAndKeepsTheChatOpen() throws Exception {
        demarrer(null);
        taper("il et content");
        int bulle = attendre(BULLE);
        taper("<esc>");
        int cache = attendre("frame:", bulle);
        taper("<enter>");
        // The frame after Escape draws the chat line alone; Enter then still sends it.
        assertEquals(cache + 3, attendre("sent: il et content", cache));
        // cache+1 is the chat background fill and cache+2 the text at x 4, y 240-12=228, so the
        // sent line at cache+3 leaves room for no hint.
        assertEquals("  text 4,228 #FFFFFFFF \"il et content\"", sortie.get(cache + 2));
    }

    @Test
    void onlyTheMessageOfAChatCommandIsCorrected() throws Exception {
        demarrer(null);
        taper("/msg Bob jai faim");
        int bulle = attendre(BULLE);
        // The command and its target are drawn unchanged as one piece three lines before the hint;
        // only the message after them is corrected.
        assertTrue(sortie.get(bulle - 3).endsWith("#FFDDDDDD \"/msg Bob \""));
        assertTrue(sortie.get(bulle - 2).endsWith("#FF55FF77 \"j'ai\""));
    }

    @Test
    void aLineTooWideForTheScreenEndsInDots() throws Exception {
        demarrer(null);
        taper("il et content de jouer avec vous sur ce serveur depuis le debut de la semaine");
        int bulle = attendre(BULLE);
        // The corrected line is 78 characters, 468 pixels at 6 per character, wider than the
        // 427-pixel window, so it is cut and ends in three dots.
        assertTrue(sortie.get(bulle - 1).matches("  text 6,213 #FFDDDDDD \"il est content de .*\\.\\.\\.\""), sortie.get(bulle - 1));
    }
}
