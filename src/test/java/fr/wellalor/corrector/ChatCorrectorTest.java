/*
 * Runs ChatCorrector without a game: a forced analysis of "sa va" is applied as "ça va", and undo
 * gives back the old text only once.
 */
package fr.wellalor.corrector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ChatCorrectorTest {

    @Test
    void undoGivesBackTheTextFromBeforeTabOnlyOnce() throws Exception {
        // Config fields are static and shared with the other tests in the same JVM, so both
        // settings read here are set first.
        Config.longueurMini = 3;
        Config.majuscule = false;
        ChatCorrector.reset();
        ChatCorrector.forcer("sa va");
        for (int i = 0; i < 500 && ChatCorrector.get() == null; i++) Thread.sleep(10);
        assertEquals("ça va", ChatCorrector.appliquer());
        assertEquals("sa va", ChatCorrector.annuler());
        assertNull(ChatCorrector.annuler());
    }
}
