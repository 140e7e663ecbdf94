package dev.valnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModScannerTest {
    @Test
    void scansModsAndTheAutoModpackHostsOnlyWhenEnabled(@TempDir Path dir) throws Exception {
        for (String path : List.of("mods/a.jar", "mods/notes.txt", "automodpack/host-modpack/pack/mods/b.jar",
                "automodpack/host-modpack/pack/config/c.jar", "automodpack/host-midpack/pack/mods/d.jar")) {
            Files.createDirectories(dir.resolve(path).getParent());
            // Each file holds its own path, so every file has distinct contents.
            Files.writeString(dir.resolve(path), path);
        }
        // The legacy flag alone adds nothing without the AutoModpack flag.
        assertEquals(List.of("mods/a.jar"), scan(dir, false, true));
        assertEquals(List.of("automodpack/host-modpack/pack/mods/b.jar", "mods/a.jar"), scan(dir, true, false));
        assertEquals(List.of("automodpack/host-midpack/pack/mods/d.jar", "automodpack/host-modpack/pack/mods/b.jar", "mods/a.jar"), scan(dir, true, true));
    }

    private static List<String> scan(Path dir, boolean autoModpack, boolean legacy) throws Exception {
        return ModScanner.scan(dir, false, autoModpack, legacy, Settings.Language.EN_US, warning -> { })
                .stream().map(ModScanner.Jar::relative).toList();
    }
}
