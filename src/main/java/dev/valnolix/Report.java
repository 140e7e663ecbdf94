/*
 * Holds the results of one update check: the scanned jars, a status and an optional download for
 * each jar and provider, and lists of updates and warnings. initializeOutcomes must run after
 * scanned and curseforgeEnabled are filled in. set, setDownload and values look jars up by
 * relative path and throw NullPointerException for keys that were never initialized. The query
 * methods place each jar in exactly one of four classes: has update, unresolved, up to date or
 * unknown.
 */
package dev.valnolix;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Report {
    public enum Provider { MODRINTH, CURSEFORGE }

    public enum Status {
        PENDING,
        UPDATE_AVAILABLE,
        UP_TO_DATE,
        NOT_FOUND_BY_HASH,
        PROVIDER_UNAVAILABLE,
        AUTH_REQUIRED,
        FORBIDDEN,
        RATE_LIMITED,
        NETWORK_ERROR,
        INVALID_RESPONSE,
        SKIPPED
    }

    public record Outcome(Status status, String code, String installed, String available,
                          String url) {
        /**
         * The version and URL fields default to empty strings rather than null.
         */
        static Outcome of(Status status, String code) {
            return new Outcome(status, code, "", "", "");
        }
    }

    public record Update(String service, String mod, String installed, String available,
                         String url, String path, String releaseDate) {
    }

    public record Download(Provider provider, String projectId, String fileId, String fileName,
                           String downloadUrl, long size, String hashAlgorithm, String hash,
                           String version, String releasedAt, String pageUrl) {
        /**
         * The file name is lowercased, so .JAR is also accepted, but the hash algorithm must match
         * exactly in lowercase, so SHA1 fails.
         */
        public boolean actionable() {
            return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".jar")
                    && downloadUrl != null && downloadUrl.startsWith("https://")
                    && size > 0L && hash != null && !hash.isBlank()
                    && ("sha1".equals(hashAlgorithm) || "sha256".equals(hashAlgorithm)
                    || "sha512".equals(hashAlgorithm));
        }
    }

    /**
     * Captured when the report object is created, not when the checks finish.
     */
    public final Instant time = Instant.now();
    public final List<ModScanner.Jar> scanned = new ArrayList<>();
    public final List<Update> updates = new ArrayList<>();
    public final List<String> warnings = new ArrayList<>();
    /**
     * Keyed by Jar.relative(); LinkedHashMap keeps scan order, which follows the sorted scan
     * result.
     */
    public final Map<String, EnumMap<Provider, Outcome>> outcomes = new LinkedHashMap<>();
    public final Map<String, EnumMap<Provider, Download>> downloads = new LinkedHashMap<>();
    public boolean modrinthSuccess = true;
    public boolean curseforgeSuccess = true;
    public boolean curseforgeEnabled;

    public void initializeOutcomes() {
        for (ModScanner.Jar jar : scanned) {
            EnumMap<Provider, Outcome> outcome = new EnumMap<>(Provider.class);
            outcome.put(Provider.MODRINTH, Outcome.of(Status.PENDING, "PENDING"));
            // Without a CurseForge key every jar starts as SKIPPED with code KEY_NOT_CONFIGURED.
            // SKIPPED is not an unresolved status, so it never makes a jar unresolved on its own.
            outcome.put(Provider.CURSEFORGE, Outcome.of(curseforgeEnabled ? Status.PENDING
                    : Status.SKIPPED, curseforgeEnabled ? "PENDING" : "KEY_NOT_CONFIGURED"));
            outcomes.put(jar.relative(), outcome);
            // Starts empty, and providers add entries through setDownload.
            downloads.put(jar.relative(), new EnumMap<>(Provider.class));
        }
    }

    public void set(Provider provider, ModScanner.Jar jar, Status status, String code) {
        set(provider, jar, new Outcome(status, code, "", "", ""));
    }

    public void set(Provider provider, ModScanner.Jar jar, Outcome outcome) {
        outcomes.get(jar.relative()).put(provider, outcome);
    }

    public void setDownload(Provider provider, ModScanner.Jar jar, Download download) {
        downloads.get(jar.relative()).put(provider, download);
    }

    /**
     * Replaces every outcome of this provider that is still PENDING and leaves finished ones as
     * they are, so all untouched jars can be marked in one call.
     */
    public void setPending(Provider provider, Status status, String code) {
        outcomes.values().forEach(map -> {
            if (map.get(provider).status() == Status.PENDING) {
                map.put(provider, Outcome.of(status, code));
            }
        });
    }

    public long filesWithUpdates() {
        return scanned.stream().filter(this::hasUpdate).count();
    }

    public long unresolvedCount() {
        return scanned.stream().filter(this::isUnresolved).count();
    }

    public long unmatchedCount() {
        return scanned.stream().filter(this::isUnknown).count();
    }

    public long unknownCount() {
        return unmatchedCount();
    }

    public long matchedWithoutUpdateCount() {
        return scanned.stream().filter(this::isUpToDate).count();
    }

    public String providerSummary(Provider provider) {
        // Defaults to Russian wording for the empty case.
        return providerSummary(provider, Settings.Language.RU_RU);
    }

    public String providerSummary(Provider provider, Settings.Language language) {
        EnumMap<Status, Integer> counts = new EnumMap<>(Status.class);
        // EnumMap orders counts by Status declaration, so two pending jars and one skipped jar
        // give PENDING=2, SKIPPED=1; status names are not localized.
        outcomes.values().forEach(map -> counts.merge(map.get(provider).status(), 1, Integer::sum));
        String empty = language == Settings.Language.RU_RU ? "нет файлов" : "no files";
        if (counts.isEmpty()) {
            return empty;
        }
        return counts.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .reduce((left, right) -> left + ", " + right)
                .orElse(empty);
    }

    boolean hasUpdate(ModScanner.Jar jar) {
        return values(jar).stream().anyMatch(outcome -> outcome.status() == Status.UPDATE_AVAILABLE);
    }

    boolean isUnresolved(ModScanner.Jar jar) {
        // An available update wins: a jar with UPDATE_AVAILABLE from one provider and
        // NETWORK_ERROR from another is not unresolved.
        return !hasUpdate(jar) && values(jar).stream().anyMatch(outcome -> switch (outcome.status()) {
            case PENDING, PROVIDER_UNAVAILABLE, AUTH_REQUIRED, FORBIDDEN, RATE_LIMITED,
                    NETWORK_ERROR, INVALID_RESPONSE -> true;
            default -> false;
        });
    }

    boolean isUpToDate(ModScanner.Jar jar) {
        // Unresolved outranks up to date, so MODRINTH UP_TO_DATE with CURSEFORGE RATE_LIMITED
        // counts as unresolved.
        return !hasUpdate(jar) && !isUnresolved(jar)
                && values(jar).stream().anyMatch(outcome -> outcome.status() == Status.UP_TO_DATE);
    }

    boolean isUnknown(ModScanner.Jar jar) {
        // Covers every remaining case, such as NOT_FOUND_BY_HASH together with SKIPPED, so the
        // four counts add up to scanned.size().
        return !hasUpdate(jar) && !isUnresolved(jar) && !isUpToDate(jar);
    }

    List<Outcome> values(ModScanner.Jar jar) {
        // Returns an immutable snapshot, so callers cannot change the report through it.
        return List.copyOf(outcomes.get(jar.relative()).values());
    }
}
