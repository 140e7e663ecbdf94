/*
 * Computes a 32-bit MurmurHash2 over a file's bytes with whitespace removed and returns it as a
 * non-negative long. The file is read twice, because the hash seed needs the filtered byte count
 * before any data is mixed in.
 */
package dev.valnolix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Murmur2 fingerprint. Bytes 9, 10, 13 and 32 are skipped, the rest is hashed
 * with MurmurHash2 32-bit and seed 1.
 */
public final class Fingerprint {
    private static final int MURMUR_M = 0x5bd1e995;

    private Fingerprint() {
    }

    public static long calculate(Path file) throws IOException {
        int length = 0;
        byte[] buffer = new byte[1 << 16];
        try (InputStream input = Files.newInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    if (!whitespace(buffer[i] & 0xff)) {
                        length++;
                    }
                }
            }
        }

        // The seed is XORed with the non-whitespace length, so a file holding "ab cd" starts from
        // 1 ^ 4.
        int h = 1 ^ length;
        int chunk = 0;
        int fill = 0;
        try (InputStream input = Files.newInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    int b = buffer[i] & 0xff;
                    if (whitespace(b)) {
                        continue;
                    }
                    // Bytes are packed little-endian into a 32-bit block; the fourth byte lands in
                    // bits 24-31 and triggers a mix.
                    chunk |= b << fill;
                    fill += 8;
                    if (fill == 32) {
                        int k = chunk * MURMUR_M;
                        k ^= k >>> 24;
                        k *= MURMUR_M;
                        h *= MURMUR_M;
                        h ^= k;
                        chunk = 0;
                        fill = 0;
                    }
                }
            }
        }
        // One to three leftover bytes are mixed in as a partial block.
        if (fill != 0) {
            h ^= chunk;
            h *= MURMUR_M;
        }
        h ^= h >>> 13;
        h *= MURMUR_M;
        h ^= h >>> 15;
        // Widening as unsigned keeps results with the top bit set positive.
        return Integer.toUnsignedLong(h);
    }

    private static boolean whitespace(int value) {
        return value == 9 || value == 10 || value == 13 || value == 32;
    }
}
