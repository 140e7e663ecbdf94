/*
 * Collects the jar files of a game directory and records each one's SHA-1 and optional
 * fingerprint. Jars come from mods and, when AutoModpack support is on, from the host modpack
 * folders. Paths are gathered into one list, deduplicated, sorted, then hashed one by one. An
 * unreadable directory or file becomes a localized warning passed to the caller's consumer, and
 * the rest of the scan continues.
 */
package dev.valnolix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** The mods directory and AutoModpack generated hosts are treated as the same local collection. */
public final class ModScanner {
    private ModScanner() {
    }

    /**
     * relative is the path from the game directory with forward slashes, and Report uses it as its
     * key; fingerprint is 0 when it was not requested.
     */
    public record Jar(Path absolute, String relative, String sha1, long fingerprint) {
    }

    public static List<Jar> scan(Path root, boolean needFingerprint, boolean legacy,
            Consumer<String> warnings) throws IOException {
        // This overload always includes AutoModpack hosts and reports warnings in Russian.
        return scan(root, needFingerprint, true, legacy, Settings.Language.RU_RU, warnings);
    }

    public static List<Jar> scan(Path root, boolean needFingerprint, boolean enableAutoModpack, boolean legacy,
            Settings.Language language, Consumer<String> warnings) throws IOException {
        Path gameDir = root.toAbsolutePath().normalize();
        List<Path> files = new ArrayList<>();
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            // The glob preselects names, and regularJar then drops directories and symbolic links.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(mods, "*.jar")) {
                for (Path file : stream) {
                    if (regularJar(file)) {
                        files.add(file);
                    }
                }
            } catch (IOException ex) {
                // A failed listing keeps the entries already added and continues with the hosts.
                warnings.accept(localized(language, "Cannot scan ", "Ошибка сканирования ")
                        + mods + ": " + ex.getClass().getSimpleName());
            }
        }

        if (enableAutoModpack) {
            collectHost(gameDir.resolve("automodpack/host-modpack"), files, language, warnings);
            if (legacy) {
                // The legacy folder is scanned only when both flags are set.
                collectHost(gameDir.resolve("automodpack/host-midpack"), files, language, warnings);
            }
        }
        // Sorting by absolute path string makes the result order independent of directory listing
        // order.
        files = deduplicate(files);
        files.sort(Comparator.comparing(Path::toString));

        List<Jar> result = new ArrayList<>();
        for (Path file : files) {
            try {
                String sha1 = sha1(file);
                long fingerprint = needFingerprint ? Fingerprint.calculate(file) : 0L;
                // Windows separators become slashes, so mods\a.jar is stored as mods/a.jar.
                result.add(new Jar(file, gameDir.relativize(file).toString().replace('\\', '/'),
                        sha1, fingerprint));
            } catch (IOException ex) {
                // An unreadable file is left out of the result with a warning, and the remaining
                // files are still processed.
                warnings.accept(localized(language, "Cannot read ", "Невозможно прочитать ")
                        + gameDir.relativize(file) + ": " + ex.getClass().getSimpleName());
            }
        }
        return result;
    }

    /**
     * Accepts only jars whose path below the host has at least three parts, with the second named
     * mods in any case. For example, host/pack/mods/a.jar passes (pack/mods/a.jar), but
     * host/pack/a.jar does not.
     */
    private static void collectHost(Path host, List<Path> found, Settings.Language language,
            Consumer<String> warnings) {
        if (!Files.isDirectory(host)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(host)) {
            paths.filter(ModScanner::regularJar)
                    .filter(path -> {
                        Path relative = host.relativize(path);
                        return relative.getNameCount() >= 3
                                && relative.getName(1).toString().equalsIgnoreCase("mods");
                    }).forEach(found::add);
        } catch (IOException ex) {
            warnings.accept(localized(language, "Cannot scan ", "Ошибка сканирования ")
                    + host + ": " + ex.getClass().getSimpleName());
        }
    }

    private static String localized(Settings.Language language, String english, String russian) {
        return language == Settings.Language.RU_RU ? russian : english;
    }

    /**
     * Keeps the first occurrence of each absolute normalized path, so a file listed twice is
     * hashed once.
     */
    private static List<Path> deduplicate(List<Path> paths) {
        List<Path> unique = new ArrayList<>();
        Set<Path> seen = new HashSet<>();
        for (Path path : paths) {
            Path normal = path.toAbsolutePath().normalize();
            if (seen.add(normal)) {
                unique.add(normal);
            }
        }
        return unique;
    }

    private static boolean regularJar(Path path) {
        // NOFOLLOW_LINKS makes symbolic links to jars count as non-regular files, so they are
        // skipped.
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    private static String sha1(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream input = new DigestInputStream(Files.newInputStream(path), digest)) {
                // The file is streamed through the digest, so large jars are never held in memory.
                input.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-1 unavailable", ex);
        }
    }
}
