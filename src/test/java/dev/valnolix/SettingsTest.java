package dev.valnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Settings.load on a properties file with a single line, using a lambda as the environment
 * lookup that returns the same value for any name. The tests check four things: missing keys are
 * written back with defaults while present values survive, out-of-range or unparsable numbers make
 * loading throw IOException while edge values such as maxRetries=5 load, an unsupported language
 * falls back to English, and a non-blank environment key overrides the file key after trimming.
 */
class SettingsTest {
    @TempDir
    Path dir;

    private Settings.LoadResult load(String line, String environmentKey) throws IOException {
        // Overwrites the file on every call, so each load sees exactly the given line.
        Files.writeString(dir.resolve(Settings.FILE_NAME), line + "\n");
        return Settings.load(dir, name -> environmentKey);
    }

    @Test
    void missingKeysAreAddedAndPresentOnesKept() throws IOException {
        Settings.LoadResult loaded = load("includeBeta=true", null);
        assertFalse(loaded.created());
        assertTrue(loaded.settings().includeBeta());
        String file = Files.readString(dir.resolve(Settings.FILE_NAME));
        // The file is rewritten in place with every missing key added, while the value already
        // present is kept.
        assertTrue(file.contains("includeBeta=true") && file.contains("checkBudgetSeconds=180") && file.contains("language=en_us"));
    }

    @Test
    void valuesOutsideTheirRangesAreRefused() throws IOException {
        // Each entry is just outside its allowed range or not a number, such as maxRetries=6
        // against an accepted 5, or a negative retention count.
        for (String bad : new String[] { "maxRetries=6", "maxRetries=x", "retryBaseDelayMillis=99", "retryMaxDelayMillis=60001",
                "requestTimeoutSeconds=4", "checkBudgetSeconds=901", "reportRetentionCount=-1" }) {
            assertThrows(IOException.class, () -> load(bad, null), bad);
        }
        assertEquals(5, load("maxRetries=5", null).settings().maxRetries());
        assertEquals(10000, load("reportRetentionCount=10000", null).settings().reportRetentionCount());
    }

    @Test
    void unsupportedLanguageFallsBackAndTheEnvironmentKeyWins() throws IOException {
        // The environment value " fromenv " is used trimmed and wins over the file's key. The
        // flags report both the language fallback and that the key came from the environment.
        Settings.LoadResult loaded = load("language=de_de\ncurseforgeApiKey=fromfile", " fromenv ");
        assertEquals(Settings.Language.EN_US, loaded.settings().language());
        assertTrue(loaded.languageFallback());
        assertEquals("fromenv", loaded.settings().curseforgeKey());
        assertTrue(loaded.environmentKey());
        // Language values are matched without regard to case.
        assertEquals(Settings.Language.RU_RU, load("language=RU_RU", "").settings().language());
    }
}
