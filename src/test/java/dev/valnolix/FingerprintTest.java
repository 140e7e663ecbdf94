/*
 * Checks that Fingerprint.calculate gives the unsigned 32-bit MurmurHash2, with seed 1, of a
 * file's bytes once tab, newline, carriage return and space bytes are dropped. It runs over
 * several tiny files and one large one.
 */
package dev.valnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.apache.commons.codec.digest.MurmurHash2;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FingerprintTest {
    @Test
    void matchesMurmur2WithSeedOneOverTheNonWhitespaceBytes(@TempDir Path dir) throws Exception {
        Random random = new Random(7);
        // The tiny lengths vary how few bytes are left after filtering, including none. The
        // 70_000-byte case gives a long input.
        for (int length : new int[] { 0, 1, 2, 3, 4, 5, 7, 70_000 }) {
            byte[] bytes = new byte[length];
            random.nextBytes(bytes);
            // Every third byte is forced to whitespace, so the filter always has work to do. For
            // example, i=3 picks index 3 of the string, a newline.
            for (int i = 0; i < length; i += 3) bytes[i] = (byte) " \t\r\n".charAt(i % 4);
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            // Builds the expected input independently of Fingerprint, using the byte values 9, 10,
            // 13 and 32.
            for (byte b : bytes) if (b != 9 && b != 10 && b != 13 && b != 32) kept.write(b);
            Path file = Files.write(dir.resolve(length + ".jar"), bytes);
            // Widens the expected hash without its sign, so a negative int such as -1 is compared
            // as 4294967295.
            assertEquals(Integer.toUnsignedLong(MurmurHash2.hash32(kept.toByteArray(), kept.size(), 1)), Fingerprint.calculate(file), "length " + length);
        }
    }
}
