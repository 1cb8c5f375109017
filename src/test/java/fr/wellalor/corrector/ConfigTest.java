/*
 * Checks on an empty temporary folder that Config.load creates config.properties and leaves the
 * default values in place. It then checks that values written by save come back through load after
 * the fields have been overwritten.
 */
package fr.wellalor.corrector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void missingFileGivesDefaultsAndIsCreatedThenSavedValuesComeBack(@TempDir Path dir) {
        // The folder has no config.properties yet, so load writes the defaults and returns without
        // reading anything.
        Config.load(dir);
        assertTrue(Files.exists(dir.resolve("config.properties")));
        assertTrue(Config.actif);
        assertTrue(Config.auto);
        assertEquals(400, Config.delaiMs);
        assertEquals(3, Config.longueurMini);
        assertFalse(Config.majuscule);

        Config.actif = false;
        Config.auto = false;
        Config.delaiMs = 250;
        Config.longueurMini = 5;
        Config.majuscule = true;
        Config.save();
        // These differ from every saved value, so the second load can only pass by reading the
        // file.
        Config.actif = true;
        Config.auto = true;
        Config.delaiMs = 0;
        Config.longueurMini = 0;
        Config.majuscule = false;

        Config.load(dir);
        assertFalse(Config.actif);
        assertFalse(Config.auto);
        assertEquals(250, Config.delaiMs);
        assertEquals(5, Config.longueurMini);
        assertTrue(Config.majuscule);
    }
}
