/*
 * Exercises JarUpdateService on a mods folder that holds one installed JAR. The downloader lambda
 * writes a fixed byte array instead of fetching the URI. Each plan item combines the scanner's
 * view of that JAR with a Modrinth download, and the tests vary its declared file name, size and
 * SHA-1. The tests check three things: failed verification leaves the folder untouched, an applied
 * update keeps a .jar.old backup that rollback can restore, and journal recovery keeps a completed
 * swap and only clears its leftovers.
 */
package dev.valnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarUpdateServiceTest {
    @TempDir
    Path dir;

    /**
     * A ZIP with one empty entry, "new.txt". It is valid ZIP data, unlike the text used for the
     * broken case.
     */
    private final byte[] published = jar();

    /**
     * Runs before every test, so the scan in item() always finds exactly old.jar with the content
     * "original".
     */
    @BeforeEach
    void installOriginal() throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/old.jar"), "original");
    }

    private static byte[] jar() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("new.txt"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    private UpdatePlan.Item item(String fileName, long size, String sha1) throws Exception {
        // getFirst relies on old.jar being the only JAR in mods. Scanner warnings are discarded.
        ModScanner.Jar installed = ModScanner.scan(dir, false, false, false, Settings.Language.EN_US, warning -> { }).getFirst();
        return new UpdatePlan.Item("MU-1", installed, Map.of(Report.Provider.MODRINTH, new Report.Download(Report.Provider.MODRINTH,
                "p", "v", fileName, "https://cdn.modrinth.com/new.jar", size, "sha1", sha1, "2", "", "")));
    }

    private JarUpdateService service(byte[] served) {
        // Ignores the URI and the size limit and reports the full array as written. This leaves
        // the verdict to the service's own size, checksum, ZIP and name checks.
        return new JarUpdateService(dir, (uri, destination, maximum) -> {
            Files.write(destination, served);
            return served.length;
        });
    }

    private List<String> mods() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("mods"))) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void downloadsFailingVerificationLeaveTheOriginalInPlace() throws Exception {
        byte[] broken = "not a zip".getBytes(StandardCharsets.UTF_8);
        // Columns are: served bytes, declared size, declared SHA-1, provider file name, expected
        // message. In order, the rows cover a size one byte too large, the checksum of other
        // bytes, bytes that are not a ZIP, and a name with a parent-directory step.
        Object[][] cases = { { published, published.length + 1L, sha1(published), "new.jar", "download size does not match metadata" },
                { published, (long) published.length, sha1(broken), "new.jar", "download checksum mismatch" },
                { broken, (long) broken.length, sha1(broken), "new.jar", "download is not a valid JAR/ZIP" },
                { published, (long) published.length, sha1(published), "..\\new.jar", "provider returned an unsafe JAR name" } };
        for (Object[] c : cases) {
            JarUpdateService.Result result = service((byte[]) c[0]).apply(item((String) c[3], (long) c[1], (String) c[2]), Report.Provider.MODRINTH);
            assertFalse(result.success());
            assertEquals(c[4], result.message());
            // After every rejected download, mods must hold only old.jar with its original
            // content, so no temporary or backup file may be left behind.
            assertEquals(List.of("old.jar"), mods());
            assertEquals("original", Files.readString(dir.resolve("mods/old.jar")));
        }
    }

    @Test
    void anAppliedUpdateKeepsTheBackupForRollback() throws Exception {
        UpdatePlan.Item item = item("new.jar", published.length, sha1(published));
        assertTrue(service(published).apply(item, Report.Provider.MODRINTH).success());
        // A successful apply renames the old JAR with a .old suffix next to the new one.
        assertEquals(List.of("new.jar", "old.jar.old"), mods());
        assertEquals("Restored old.jar", service(published).rollback(item).message());
        assertEquals(List.of("old.jar"), mods());
        assertEquals("original", Files.readString(dir.resolve("mods/old.jar")));
        // Applies again, then deletes the backup, so the second rollback must report the missing
        // backup instead of restoring anything.
        assertTrue(service(published).apply(item, Report.Provider.MODRINTH).success());
        Files.delete(dir.resolve("mods/old.jar.old"));
        assertEquals("The .jar.old backup was not found.", service(published).rollback(item).message());
    }

    @Test
    void recoveryLeavesACompletedUpdateAndRemovesItsLeftovers() throws Exception {
        Path mods = dir.resolve("mods");
        // Recreates the state after the swap: backup in place, new JAR written, a leftover partial
        // download, and a PREPARED journal naming all four paths.
        Files.move(mods.resolve("old.jar"), mods.resolve("old.jar.old"));
        Files.writeString(mods.resolve("new.jar"), "installed");
        Files.writeString(mods.resolve(".modupdates-1.download"), "partial");
        Files.writeString(mods.resolve(".modupdates-MU-1.journal"), "state=PREPARED\nsource=" + mods.resolve("old.jar") + "\ndestination="
                + mods.resolve("new.jar") + "\nbackup=" + mods.resolve("old.jar.old") + "\ntemporary=" + mods.resolve(".modupdates-1.download") + "\n");
        // Recovery returns false here. Because Files.list also shows dot-files, the next assertion
        // proves that the journal and the partial download were deleted while new.jar and its
        // backup stay.
        assertFalse(JarUpdateService.recoverPending(dir, false));
        assertEquals(List.of("new.jar", "old.jar.old"), mods());
    }
}
