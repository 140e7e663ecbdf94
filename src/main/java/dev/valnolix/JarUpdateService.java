/*
 * Replaces an installed mod JAR with a verified download and can undo the swap. apply checks that
 * the source JAR still matches its scanned SHA-1 and lies under an allowed directory, then
 * downloads into a temp file beside it. It checks the size, checksum and ZIP structure, writes a
 * journal, renames the original to its name plus ".old" and moves the download into place.
 * Successful swaps are remembered per item id so rollback can restore the backup; without an entry
 * it infers the paths from the item's providers. recoverPending scans for leftover journals and
 * moves back originals whose swap stopped halfway.
 */
package dev.valnolix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Downloads verified JAR files, preserves the original as {@code .jar.old}, and
 * can restore that backup.
 */
public final class JarUpdateService {
    /**
     * Size cap passed to the downloader on every apply: 512 × 1024 × 1024 = 536,870,912 bytes.
     */
    static final long MAX_DOWNLOAD_BYTES = 512L * 1024 * 1024;

    /**
     * Writes the body at uri into an existing destination file and returns the byte count;
     * HttpDownloader throws as soon as the running total passes maximumBytes rather than
     * truncating.
     */
    @FunctionalInterface
    interface Downloader {
        long download(URI uri, Path destination, long maximumBytes)
            throws IOException, InterruptedException;
    }

    /**
     * Both flags are true for a completed apply or rollback and both false for anything built by
     * fail; path is the item's relative path.
     */
    public record Result(String id, String path, boolean changed, boolean success, String message) {}
    /**
     * When the new file name equals the old one, original and installed are the same path and
     * rollback handles that case specially.
     */
    private record Applied(Path original, Path installed, Path backup) {}

    private final Path gameDir;
    private final Downloader downloader;
    private final Settings settings;
    /**
     * Kept only in memory and keyed by item id, so after a restart rollback falls back to
     * inferApplied; access is guarded by the synchronized public methods.
     */
    private final Map<String, Applied> applied = new LinkedHashMap<>();

    public JarUpdateService(Path gameDir, Settings settings) {
        this(gameDir, new HttpDownloader(settings), settings);
    }

    /**
     * Supplies a fixed Settings instance so the caller only chooses the directory and downloader.
     */
    JarUpdateService(Path gameDir, Downloader downloader) {
        this(gameDir, downloader,
            new Settings("", false, false, false));
    }

    JarUpdateService(Path gameDir, Downloader downloader, Settings settings) {
        // Normalized once because isAllowedTarget and validateContainedParent compare normalized
        // absolute paths with startsWith, e.g. "srv/../game" becomes ".../game".
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.downloader = downloader;
        this.settings = settings;
    }

    /**
     * Rolls back update transactions left behind by an interrupted process and
     * removes their journals.
     */
    public static boolean recoverPending(Path gameDir) {
        return recoverPending(gameDir, true);
    }

    /**
     * Each journal is recovered against its own parent directory, so it may only move files beside
     * it; returns true if any original was put back.
     */
    public static boolean recoverPending(Path gameDir, boolean enableAutoModpack) {
        Path root = gameDir.toAbsolutePath().normalize();
        boolean changed = false;
        List<Path> roots = new ArrayList<>();
        roots.add(root.resolve("mods"));
        if (enableAutoModpack) {
            roots.add(root.resolve("automodpack/host-modpack"));
            roots.add(root.resolve("automodpack/host-midpack"));
        }
        for (Path scanRoot : roots) {
            if (!Files.isDirectory(scanRoot)) continue;
            // Files.walk does not follow symbolic links by default, and the filter also requires a
            // regular file without following links.
            try (Stream<Path> paths = Files.walk(scanRoot)) {
                for (Path journal : paths.filter(path -> Files.isRegularFile(path,
                        LinkOption.NOFOLLOW_LINKS)
                        && path.getFileName().toString().startsWith(".modupdates-")
                        && path.getFileName().toString().endsWith(".journal"))
                        .toList()) {
                    try {
                        // The |= keeps the result true once any journal has restored a file.
                        changed |= recover(journal, journal.getParent());
                    } catch (IOException ignored) {
                        // A journal that cannot be recovered is left in place.
                    }
                }
            } catch (IOException ignored) {
                // Recovery is best effort.
            }
        }
        return changed;
    }

    public synchronized Result apply(UpdatePlan.Item item, Report.Provider provider) {
        Report.Download download = item.provider(provider).orElse(null);
        // A provider without download data fails before anything on disk is touched.
        if (download == null) return fail(item, Messages.text(settings,
                "No verified download data for " + provider + ".",
                "Нет проверенных данных загрузки для " + provider + "."));
        Path source = item.installed().absolute().toAbsolutePath().normalize();
        Path temporary = null;
        try {
            // Runs first so a JAR replaced or edited since the scan is rejected before
            // downloading.
            validateSource(item, source);
            Path parent = source.getParent();
            validateContainedParent(parent);
            String newName = safeFileName(download.fileName());
            Path destination = parent.resolve(newName).normalize();
            // The backup keeps the full name plus ".old", e.g. "foo-1.0.jar" becomes
            // "foo-1.0.jar.old".
            Path backup = source.resolveSibling(source.getFileName() + ".old");
            if (!destination.getParent().equals(parent))
                throw new IOException("имя файла выходит за пределы каталога");
            // A destination equal to the source is allowed because the source is renamed to the
            // backup before the install move frees that name.
            if (!destination.equals(source) && Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("целевой JAR уже существует: " + destination.getFileName());
            // An existing backup stops the update, so an earlier backup that rollback depends on
            // is never overwritten.
            if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("резервная копия уже существует: " + backup.getFileName());
            // Created in the target directory so the final move is a rename on one filesystem, and
            // the file exists as the downloader needs.
            temporary = Files.createTempFile(parent, ".modupdates-", ".download");
            long bytes = downloader.download(URI.create(download.downloadUrl()), temporary,
                MAX_DOWNLOAD_BYTES);
            // The byte count must equal the metadata size exactly before the checksum is computed.
            if (bytes != download.size()) throw new IOException("размер загрузки не совпадает с метаданными");
            verifyHash(temporary, download.hashAlgorithm(), download.hash());
            verifyJar(temporary);
            // One journal per item id in this directory; a leftover one is recovered first so its
            // backup is back in place before the new journal overwrites it.
            Path journal = parent.resolve(".modupdates-" + item.id() + ".journal");
            if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) recover(journal, parent);
            // Written before any rename, so a crash after the next move still leaves the paths
            // needed to restore the original.
            writeJournal(journal, "PREPARED", source, destination, backup, temporary);
            move(source, backup, false);
            try {
                move(temporary, destination, false);
                // Marks the download as consumed so the finally block does not try to clean it up.
                temporary = null;
            } catch (Exception installFailure) {
                // The original is moved back only if its name is still free and the backup is a
                // regular file; the error then reaches the outer catch.
                if (Files.notExists(source) && Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS))
                    move(backup, source, false);
                Files.deleteIfExists(journal);
                throw installFailure;
            }
            try {
                // Failing to delete the journal does not undo a completed install.
                Files.deleteIfExists(journal);
            } catch (IOException ignored) {
                // A leftover journal is cleaned up by recovery on the next start.
            }
            // Lets rollback in this process use the exact paths instead of inferring them.
            applied.put(item.id(), new Applied(source, destination, backup));
            return new Result(item.id(), item.installed().relative(), true, true,
                Messages.text(settings, "Installed " + newName + "; backup " + backup.getFileName(),
                "Установлен " + newName + "; резервная копия " + backup.getFileName()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the blocking download cleared when it threw.
            Thread.currentThread().interrupt();
            return fail(item, Messages.text(settings, "Operation interrupted; the original file was preserved or restored.",
                "Операция прервана; исходный файл сохранён или восстановлен."));
        } catch (Exception e) {
            // sanitize removes URLs and key-like parameters before localizeError translates the
            // text.
            return fail(item, sanitize(e));
        } finally {
            // Runs on every path where the download was not moved into place, including failed
            // checks.
            if (temporary != null) try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Best-effort cleanup of the temporary download.
            }
        }
    }

    /**
     * Moves the installed JAR aside under a temporary name, renames the backup to the original
     * name, then deletes the moved-aside file.
     */
    public synchronized Result rollback(UpdatePlan.Item item) {
        Applied state = applied.get(item.id());
        try {
            if (state == null) state = inferApplied(item);
            validateContainedParent(state.original().getParent());
            if (!Files.isRegularFile(state.backup(), LinkOption.NOFOLLOW_LINKS))
                return fail(item, Messages.text(settings, "The .jar.old backup was not found.",
                    "Резервная копия .jar.old не найдена."));
            // When original equals installed, that name is held by the new JAR itself, which is
            // moved aside first, so rollback may continue.
            if (Files.exists(state.original(), LinkOption.NOFOLLOW_LINKS)
                    && !state.original().equals(state.installed()))
                return fail(item, Messages.text(settings, "The original name is occupied; rollback cancelled.",
                    "Исходное имя уже занято; rollback отменён."));
            if (!Files.isRegularFile(state.installed(), LinkOption.NOFOLLOW_LINKS))
                return fail(item, Messages.text(settings, "The installed JAR was not found; rollback cancelled.",
                    "Установленный JAR не найден; rollback отменён."));
            // createTempFile reserves a unique name; the empty file is deleted so the
            // non-replacing move below can use that name.
            Path removed = Files.createTempFile(state.installed().getParent(),
                ".modupdates-rollback-", ".jar");
            Files.deleteIfExists(removed);
            move(state.installed(), removed, false);
            try {
                move(state.backup(), state.original(), false);
                Files.deleteIfExists(removed);
                applied.remove(item.id());
                return new Result(item.id(), item.installed().relative(), true, true,
                    Messages.text(settings, "Restored " + state.original().getFileName(),
                    "Восстановлен " + state.original().getFileName()));
            } catch (Exception restoreFailure) {
                // If restoring fails, the new JAR goes back to its place when that place is still
                // empty, leaving the state as before rollback.
                if (Files.notExists(state.installed()) && Files.exists(removed))
                    move(removed, state.installed(), false);
                throw restoreFailure;
            }
        } catch (Exception e) {
            return fail(item, sanitize(e));
        }
    }

    /**
     * Candidates are the actionable provider file names resolved in the original's directory,
     * deduplicated; exactly one must exist, so two providers with the same file name count once
     * but two different existing files fail.
     */
    private Applied inferApplied(UpdatePlan.Item item) throws IOException {
        Path original = item.installed().absolute().toAbsolutePath().normalize();
        Path backup = original.resolveSibling(original.getFileName() + ".old");
        List<Path> possible = item.providers().values().stream()
            .filter(Report.Download::actionable)
            .map(download -> original.getParent().resolve(download.fileName())
                .normalize())
            .distinct().toList();
        List<Path> existing = possible.stream()
            .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)).toList();
        if (existing.size() != 1)
            throw new IOException("невозможно однозначно определить установленный JAR");
        return new Applied(original, existing.getFirst(), backup);
    }

    /**
     * The source must be under an allowed root, not a symbolic link and a regular file; its SHA-1
     * is compared case-insensitively with the scanned value.
     */
    private void validateSource(UpdatePlan.Item item, Path source) throws IOException {
        if (!isAllowedTarget(source) || Files.isSymbolicLink(source)
                || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("исходный JAR отсутствует, является ссылкой "
                + "или вне каталога сервера");
        String currentSha1 = digest(source, "SHA-1");
        if (!currentSha1.equalsIgnoreCase(item.installed().sha1()))
            throw new IOException("исходный JAR изменился после проверки; "
                + "выполните /modupdates check снова");
    }

    private void validateContainedParent(Path parent) throws IOException {
        // Tests a child of parent, so parent may be an allowed root itself or any directory below
        // it.
        if (!isAllowedTarget(parent.resolve("placeholder.jar")))
            throw new IOException("целевой каталог вне разрешённых "
                + "каталогов модов");
        // Walks upward from parent and rejects any symbolic link up to and including gameDir;
        // components above gameDir are not checked.
        for (Path cursor = parent; cursor != null && cursor.startsWith(gameDir);
                cursor = cursor.getParent()) {
            if (Files.isSymbolicLink(cursor))
                throw new IOException("символические ссылки в целевом пути запрещены");
            if (cursor.equals(gameDir)) break;
        }
    }

    /**
     * Path.startsWith compares whole name elements, so "mods2/x.jar" does not match the "mods"
     * root; the two automodpack roots count only when enabled in settings.
     */
    private boolean isAllowedTarget(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        if (normalized.startsWith(gameDir.resolve("mods"))) return true;
        if (!settings.enableAutoModpack()) return false;
        return normalized.startsWith(gameDir.resolve("automodpack/host-modpack"))
            || normalized.startsWith(gameDir.resolve("automodpack/host-midpack"));
    }

    /**
     * Requires a ".jar" suffix in any case, no slash, backslash or colon, and a value equal to its
     * own file name, so "a/b.jar" and "C:x.jar" are rejected.
     */
    private static String safeFileName(String value) throws IOException {
        if (value == null || value.isBlank() ||
                !value.toLowerCase(Locale.ROOT).endsWith(".jar") ||
                value.contains("/") || value.contains("\\") || value.contains(":")
                || !Path.of(value).getFileName().toString().equals(value))
            throw new IOException("провайдер вернул небезопасное имя JAR");
        return value;
    }

    /**
     * Algorithm names are lower-cased first, so "SHA256" maps to SHA-256; null or any other name
     * is rejected, and a null expected hash never matches.
     */
    static void verifyHash(Path file, String algorithm, String expected) throws IOException {
        String javaAlgorithm = switch (algorithm == null ? "" : algorithm.toLowerCase(Locale.ROOT)) {
            case "sha1" -> "SHA-1";
            case "sha256" -> "SHA-256";
            case "sha512" -> "SHA-512";
            default -> throw new IOException("неподдерживаемый или отсутствующий checksum");
        };
        String actual = digest(file, javaAlgorithm);
        if (!actual.equalsIgnoreCase(expected))
            throw new IOException("checksum загрузки не совпадает");
    }

    /**
     * Opening the file as a ZipFile checks its structure; names are compared after turning
     * backslashes into slashes, so "..\x" is caught like "../x", and zero or more than 1,000,000
     * entries fail.
     */
    static void verifyJar(Path file) throws IOException {
        int entries = 0;
        try (ZipFile zip = new ZipFile(file.toFile())) {
            Enumeration<? extends ZipEntry> iterator = zip.entries();
            while (iterator.hasMoreElements()) {
                var entry = iterator.nextElement();
                String name = entry.getName().replace('\\', '/');
                if (name.startsWith("/") || name.contains("../") || name.equals(".."))
                    throw new IOException("JAR содержит небезопасный ZIP-путь");
                if (++entries > 1_000_000) throw new IOException("слишком много записей в JAR");
            }
        } catch (ZipException e) {
            throw new IOException("загрузка не является корректным JAR/ZIP", e);
        }
        if (entries == 0) throw new IOException("JAR пуст");
    }

    /**
     * Streams the whole file through the digest, discarding the bytes, and returns lowercase hex;
     * a missing algorithm surfaces as IllegalStateException, which apply's general catch still
     * turns into a failure.
     */
    private static String digest(Path file, String algorithm) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            try (InputStream input = new DigestInputStream(Files.newInputStream(file), digest)) {
                input.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " unavailable", e);
        }
    }

    /**
     * Tries an atomic rename first and repeats as a plain move when the filesystem refuses; every
     * caller passes replace as false, so the fallback does not overwrite an existing target.
     */
    private static void move(Path source, Path target, boolean replace) throws IOException {
        List<StandardCopyOption> options = new ArrayList<>();
        options.add(StandardCopyOption.ATOMIC_MOVE);
        if (replace) options.add(StandardCopyOption.REPLACE_EXISTING);
        try {
            Files.move(source, target, options.toArray(StandardCopyOption[]::new));
        } catch (AtomicMoveNotSupportedException e) {
            options.remove(StandardCopyOption.ATOMIC_MOVE);
            Files.move(source, target, options.toArray(StandardCopyOption[]::new));
        }
    }

    /**
     * Stores state and paths as a properties file, omitting "temporary" when null and truncating
     * any earlier journal of the same name.
     */
    private static void writeJournal(Path journal, String state, Path source, Path destination,
            Path backup, Path temporary) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("state", state);
        properties.setProperty("source", source.toString());
        properties.setProperty("destination", destination.toString());
        properties.setProperty("backup", backup.toString());
        if (temporary != null) properties.setProperty("temporary", temporary.toString());
        try (OutputStream output = Files.newOutputStream(journal,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            properties.store(output, "Server Mod Updates transaction journal");
        }
    }

    /**
     * The journal and each listed path must sit directly in expectedParent, otherwise it throws
     * and the journal stays in place.
     */
    private static boolean recover(Path journal, Path expectedParent) throws IOException {
        if (Files.isSymbolicLink(journal) || !journal.getParent().equals(expectedParent))
            throw new IOException("небезопасный transaction journal");
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(journal)) {
            properties.load(input);
        }
        Path source = Path.of(properties.getProperty("source"));
        Path destination = Path.of(properties.getProperty("destination"));
        Path backup = Path.of(properties.getProperty("backup"));
        if (!source.getParent().equals(expectedParent)
                || !destination.getParent().equals(expectedParent)
                || !backup.getParent().equals(expectedParent))
            throw new IOException("journal содержит путь вне каталога");
        String state = properties.getProperty("state", "");
        boolean changed = false;
        // Matches a stop between the two renames: e.g. source renamed to backup, install not yet
        // done, so source and destination are missing and the backup is renamed back; if
        // destination exists the swap is treated as finished.
        if ("PREPARED".equals(state) && Files.notExists(source)
                && Files.exists(backup) && Files.notExists(destination)) {
            move(backup, source, false);
            changed = true;
        }
        String temporary = properties.getProperty("temporary");
        if (temporary != null) {
            Path temporaryPath = Path.of(temporary);
            if (!temporaryPath.getParent().equals(expectedParent))
                throw new IOException("journal содержит внешний temp-путь");
            // The leftover download is removed whether or not a file was restored.
            Files.deleteIfExists(temporaryPath);
        }
        Files.deleteIfExists(journal);
        return changed;
    }

    /**
     * Both flags are false, and the message is translated unless Russian is selected.
     */
    private Result fail(UpdatePlan.Item item, String message) {
        return new Result(item.id(), item.installed().relative(), false, false,
            localizeError(message));
    }

    /**
     * Each fragment must match the text thrown in this class exactly, including concatenated ones;
     * fragments not listed, such as the journal and missing Location errors, stay untranslated.
     */
    private String localizeError(String message) {
        if (settings.language() == Settings.Language.RU_RU) return message;
        return message
            .replace("имя файла выходит за пределы каталога", "file name escapes the target directory")
            .replace("целевой JAR уже существует", "target JAR already exists")
            .replace("резервная копия уже существует", "backup already exists")
            .replace("размер загрузки не совпадает с метаданными", "download size does not match metadata")
            .replace("невозможно однозначно определить установленный JAR", "cannot uniquely identify the installed JAR")
            .replace("исходный JAR отсутствует, является ссылкой или вне каталога сервера",
                "source JAR is missing, a link, or outside allowed directories")
            .replace("исходный JAR изменился после проверки; выполните /modupdates check снова",
                "source JAR changed after the scan; run /modupdates check again")
            .replace("целевой каталог вне разрешённых каталогов модов",
                "target directory is outside allowed mod directories")
            .replace("символические ссылки в целевом пути запрещены",
                "symbolic links are forbidden in the target path")
            .replace("провайдер вернул небезопасное имя JAR", "provider returned an unsafe JAR name")
            .replace("неподдерживаемый или отсутствующий checksum", "unsupported or missing checksum")
            .replace("checksum загрузки не совпадает", "download checksum mismatch")
            .replace("JAR содержит небезопасный ZIP-путь", "JAR contains an unsafe ZIP path")
            .replace("слишком много записей в JAR", "JAR contains too many entries")
            .replace("загрузка не является корректным JAR/ZIP", "download is not a valid JAR/ZIP")
            .replace("JAR пуст", "JAR is empty")
            .replace("загрузка отклонена, HTTP", "download rejected, HTTP")
            .replace("загрузка превышает лимит размера", "download exceeds the size limit")
            .replace("слишком много redirect при загрузке", "too many download redirects")
            .replace("разрешены только HTTPS URL без credentials и fragment",
                "only HTTPS URLs without credentials or fragments are allowed")
            .replace("download host не принадлежит разрешённому провайдеру",
                "download host is not allowed for the selected provider");
    }

    /**
     * A blank message falls back to the exception class name; any https URL up to whitespace is
     * replaced, and values after api_key, token or signature become "<redacted>", e.g.
     * "token=abc&x=1" gives "token=<redacted>&x=1".
     */
    private static String sanitize(Exception error) {
        String message = error.getMessage();
        if (message == null || message.isBlank()) return error.getClass().getSimpleName();
        return message.replaceAll("(?i)https://\\S+", "<redacted-url>")
            .replaceAll("(?i)(api[_-]?key|token|signature)=[^\\s&]+", "$1=<redacted>");
    }

    /**
     * Follows redirects itself so that every hop, not only the first URI, passes requireSafeHttps.
     */
    private static final class HttpDownloader implements Downloader {
        private final HttpClient client;
        private final Duration timeout;
        HttpDownloader(Settings settings) {
            // The same timeout limits both connecting and each request.
            this.timeout = Duration.ofSeconds(settings.requestTimeoutSeconds());
            this.client = HttpClient.newBuilder().connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NEVER).build();
        }
        @Override public long download(URI initial, Path destination, long maximumBytes)
                throws IOException, InterruptedException {
            URI current = initial;
            // Iterations 0 through 5 allow the first request plus five redirects before giving up.
            for (int redirect = 0; redirect <= 5; redirect++) {
                requireSafeHttps(current);
                HttpRequest request = HttpRequest.newBuilder(current).timeout(timeout)
                    .header("Accept", "application/java-archive, application/octet-stream")
                    .header("User-Agent", "ServerModUpdater/1.2.0").GET().build();
                HttpResponse<InputStream> response = client.send(request,
                    HttpResponse.BodyHandlers.ofInputStream());
                int status = response.statusCode();
                // Any 3xx status is treated as a redirect and needs a Location header; a relative
                // Location is resolved against the current URI.
                if (status >= 300 && status < 400) {
                    InputStream body = response.body();
                    if (body != null) body.close();
                    String location = response.headers().firstValue("Location")
                        .orElseThrow(() -> new IOException("redirect без Location"));
                    current = current.resolve(location);
                    continue;
                }
                if (status < 200 || status >= 300) {
                    InputStream body = response.body();
                    if (body != null) body.close();
                    throw new IOException("загрузка отклонена, HTTP " + status);
                }
                // Rejects early only when Content-Length is present and too large; without it the
                // value is -1 and the limit is enforced while reading.
                long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1);
                if (declared > maximumBytes) {
                    response.body().close();
                    throw new IOException("загрузка превышает лимит размера");
                }
                long total = 0;
                // Opened without CREATE, so the destination must already exist, as apply's temp
                // file does.
                try (InputStream input = response.body();
                        OutputStream output = Files.newOutputStream(destination,
                            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                    byte[] buffer = new byte[1 << 16];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        total += read;
                        // Checked before writing, so the file never grows past the limit, e.g. a
                        // chunk that brings the total to 536,870,913 bytes throws unwritten.
                        if (total > maximumBytes) throw new IOException("загрузка превышает лимит размера");
                        output.write(buffer, 0, read);
                    }
                }
                return total;
            }
            throw new IOException("слишком много redirect при загрузке");
        }

        /**
         * Requires https, a host and no user info or fragment, then checks the lower-cased host
         * against three domains or their subdomains; the suffix includes the dot, so
         * "cdn.modrinth.com" passes but "notmodrinth.com" fails.
         */
        private static void requireSafeHttps(URI uri) throws IOException {
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null)
                throw new IOException("разрешены только HTTPS URL без credentials и fragment");
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if (host.equals("modrinth.com") || host.endsWith(".modrinth.com")
                   || host.equals("curseforge.com") || host.endsWith(".curseforge.com")
                   || host.equals("forgecdn.net") || host.endsWith(".forgecdn.net")) return;
            throw new IOException("download host не принадлежит разрешённому провайдеру");
        }
    }
}
