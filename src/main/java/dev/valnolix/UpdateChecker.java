/*
 * Checks installed mod jars for newer compatible versions on Modrinth and CurseForge and collects
 * the results in a Report. check scans the game directory through ModScanner. It then queries
 * Modrinth by SHA-1 and, only when CurseForge is enabled in the settings, CurseForge by
 * fingerprint. A failure in one provider marks that provider's outcomes pending and adds a warning
 * without stopping the other provider. All HTTP goes through the Transport interface; JdkTransport
 * enforces a per-check time budget set by beginCheck, retries throttled and server-error responses
 * with backoff, and returns each 2xx body parsed as a JSON object.
 */
package dev.valnolix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpdateChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateChecker.class);
    /**
     * Default API roots used by the public constructors; the package-private constructor accepts
     * other roots, while diagnoseCurseForge always uses CF directly.
     */
    private static final String MR = "https://api.modrinth.com/v2", CF = "https://api.curseforge.com/v1";
    private static final int MC_GAME_ID = 432;
    /**
     * Page size for the CurseForge file listing; with MAX_CF_FILES as the index cap, at most ten
     * pages of 50 are read per project.
     */
    private static final int PAGE_SIZE = 50;
    private static final int MAX_CF_FILES = 500;

    private final Transport transport;
    private final String modrinthBase, curseforgeBase;

    /**
     * Delegates with a Settings built from fixed arguments, which ends in a real JdkTransport
     * pointed at the default API roots.
     */
    public UpdateChecker() { this(new Settings("", false, false, true)); }
    public UpdateChecker(Settings settings) { this(new JdkTransport(settings), MR, CF); }

    /**
     * Accepts any Transport and API roots. Trailing slashes are stripped so that later
     * concatenation such as base + "/version_files" never yields a double slash; "…/v2//" becomes
     * "…/v2".
     */
    UpdateChecker(Transport transport, String modrinthBase, String curseforgeBase) {
        this.transport = transport;
        this.modrinthBase = withoutTrailingSlash(modrinthBase);
        this.curseforgeBase = withoutTrailingSlash(curseforgeBase);
    }

    /**
     * Makes one authenticated GET with a fresh transport and turns the outcome into a short status
     * text instead of throwing. A 2xx reply whose body is not a JSON object surfaces as an
     * InvalidResponseException, which lands in the IOException branch.
     */
    public static String diagnoseCurseForge(Settings settings) {
        if (!settings.curseforgeEnabled()) return "SKIPPED: API key is not configured";
        JdkTransport transport = new JdkTransport(settings);
        // Restarts the budget the constructor already set, tagging log lines with a "diagnose-" id
        // instead of the default "scan-" one.
        transport.beginCheck("diagnose-" + shortId());
        try {
            transport.send("GET", URI.create(CF + "/games/" + MC_GAME_ID), null, settings.curseforgeKey());
            return "HTTP 2xx / OK";
        } catch (ApiException error) {
            // ApiException and HttpTimeoutException both extend IOException, so they must be
            // caught before the generic IOException branch or their specific texts would never be
            // returned.
            return "HTTP " + error.status + " / " + code(error);
        } catch (HttpTimeoutException error) {
            return "TIMEOUT";
        } catch (IOException error) {
            return "NETWORK_OR_INVALID_RESPONSE / " + error.getClass().getSimpleName();
        } catch (InterruptedException error) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see the cancellation.
            Thread.currentThread().interrupt();
            return "INTERRUPTED";
        }
    }

    /**
     * Scan failures from ModScanner propagate as IOException, but provider failures are caught per
     * provider and recorded in the report. Modrinth always runs first.
     */
    public Report check(Path gameDir, Settings settings) throws IOException {
        // Each check restarts the JdkTransport deadline, so repeated checks on one instance each
        // get a full budget; an injected Transport has no budget handling here.
        if (transport instanceof JdkTransport jdk) jdk.beginCheck("scan-" + shortId());
        Report report = new Report();
        report.curseforgeEnabled = settings.curseforgeEnabled();
        report.scanned.addAll(ModScanner.scan(
                gameDir,
                settings.curseforgeEnabled(),
                settings.enableAutoModpack(),
                settings.scanLegacyHostMidpack(),
                settings.language(),
                report.warnings::add));
        // Returns before initializeOutcomes, so an empty scan yields a report with no outcomes and
        // no provider requests.
        if (report.scanned.isEmpty()) return report;
        report.initializeOutcomes();

        try {
            checkModrinth(report, settings);
        } catch (Exception error) {
            // The flag is restored before CurseForge runs, so a later blocking call in that
            // provider can see the interruption.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            report.modrinthSuccess = false;
            // Any exception, including runtime ones, is turned into a pending status and code for
            // every Modrinth outcome; non-IO exceptions map to PROVIDER_UNAVAILABLE and
            // PROVIDER_ERROR.
            report.setPending(Report.Provider.MODRINTH, status(error), code(error));
            report.warnings.add(Messages.text(settings,
                    "Modrinth: check did not complete (", "Modrinth: проверка не завершена (")
                    + failure(error) + ")");
        }
        if (settings.curseforgeEnabled()) {
            try {
                checkCurseForge(report, settings);
            } catch (Exception error) {
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                report.curseforgeSuccess = false;
                report.setPending(Report.Provider.CURSEFORGE, status(error), code(error));
                report.warnings.add(Messages.text(settings,
                        "CurseForge: check did not complete (", "CurseForge: проверка не завершена (")
                        + failure(error) + ")");
            }
        } else {
            report.warnings.add(Messages.text(settings,
                    "CurseForge skipped: no API key in config/modupdates.properties or the environment.",
                    "CurseForge пропущен: API-ключ не задан в config/modupdates.properties или переменной окружения."));
        }
        return report;
    }

    /**
     * Groups jars by SHA-1, so identical files share one lookup and all receive the same outcome.
     * LinkedHashMap keeps scan order for the batches. Each batch makes two POSTs: one for the
     * installed versions and one for the newest version matching the loader, game version and
     * allowed release types.
     */
    private void checkModrinth(Report report, Settings settings) throws IOException, InterruptedException {
        Map<String, List<ModScanner.Jar>> byHash = new LinkedHashMap<>();
        for (ModScanner.Jar jar : report.scanned) {
            byHash.computeIfAbsent(jar.sha1(), ignored -> new ArrayList<>()).add(jar);
        }
        List<String> hashes = new ArrayList<>(byHash.keySet());
        Map<String, String> names = new HashMap<>();
        // Hashes are sent in batches of 100 per request.
        for (int i = 0; i < hashes.size(); i += 100) {
            // For example, 250 distinct hashes give batches covering indexes 0–99, 100–199 and
            // 200–249.
            List<String> batch = hashes.subList(i, Math.min(i + 100, hashes.size()));
            JsonObject body = new JsonObject(); body.add("hashes", strings(batch)); body.addProperty("algorithm", "sha1");
            // The blank key means JdkTransport sends no x-api-key header to Modrinth.
            JsonObject currentVersions = post(modrinthBase + "/version_files", body, "");
            // Copies the request so the hashes and algorithm are reused while the filters are
            // added to a separate object.
            JsonObject latestRequest = body.deepCopy();
            latestRequest.add("loaders", strings(List.of("neoforge")));
            latestRequest.add("game_versions", strings(List.of("1.21.1")));
            List<String> types = new ArrayList<>(List.of("release"));
            // Release versions are always included; beta and alpha are added only when enabled in
            // the settings.
            if (settings.includeBeta()) types.add("beta");
            if (settings.includeAlpha()) types.add("alpha");
            latestRequest.add("version_types", strings(types));
            JsonObject latestVersions = post(modrinthBase + "/version_files/update", latestRequest, "");

            for (String hash : batch) {
                // An absent or null entry means Modrinth does not know the file, and every jar
                // with that hash is marked NOT_FOUND_BY_HASH. A non-object entry aborts the whole
                // provider through a schema error.
                JsonObject installed = mapValue(currentVersions, hash, "Modrinth /version_files");
                if (installed == null) {
                    for (ModScanner.Jar jar : byHash.get(hash)) {
                        report.set(Report.Provider.MODRINTH, jar,
                                Report.Status.NOT_FOUND_BY_HASH, "HASH_NOT_FOUND");
                    }
                    continue;
                }
                JsonObject latest = mapValue(latestVersions, hash, "Modrinth /version_files/update");
                // Treated as up to date when there is no latest entry, when it is the same version
                // id, or when its publish time is not strictly later. Unparseable times count as
                // not newer.
                if (latest == null
                        || string(installed, "id").equals(string(latest, "id"))
                        || !strictlyNewer(string(installed, "date_published"), string(latest, "date_published"))) {
                    for (ModScanner.Jar jar : byHash.get(hash)) {
                        report.set(Report.Provider.MODRINTH, jar, new Report.Outcome(
                                Report.Status.UP_TO_DATE, "NO_NEWER_COMPATIBLE_VERSION",
                                string(installed, "version_number"), "", ""));
                    }
                    continue;
                }
                String projectId = string(latest, "project_id");
                String versionId = string(latest, "id");
                // Missing identifiers throw, which abandons the rest of the Modrinth check and
                // leaves its outcomes pending.
                if (projectId.isBlank() || versionId.isBlank()) throw schema("Modrinth version identifiers");
                // Titles are cached per project, so several hashes from one project cost one
                // project request. A failed or blank title falls back to the version name;
                // interruption is rethrown rather than swallowed.
                String name = names.get(projectId);
                if (name == null) {
                    name = string(latest, "name");
                    try { name = fallback(string(get(modrinthBase + "/project/" + projectId, ""), "title"), name); }
                    catch (InterruptedException error) { throw error; } catch (Exception ignored) {}
                    names.put(projectId, name);
                }
                String page = "https://modrinth.com/mod/" + projectId + "/version/" + versionId;
                // Built once per hash and shared by every jar with that hash.
                Report.Download download = modrinthDownload(latest, projectId, versionId, page);
                for (ModScanner.Jar jar : byHash.get(hash)) {
                    report.set(Report.Provider.MODRINTH, jar, new Report.Outcome(
                            Report.Status.UPDATE_AVAILABLE, "NEWER_COMPATIBLE_VERSION",
                            string(installed, "version_number"), string(latest, "version_number"), page));
                    // One Update is added per jar, so duplicate files produce duplicate entries; a
                    // blank project name falls back to the jar's file name.
                    report.updates.add(new Report.Update("Modrinth", fallback(name, jar.absolute().getFileName().toString()),
                            string(installed, "version_number"), string(latest, "version_number"), page,
                            jar.relative(), string(latest, "date_published")));
                    if (download != null) report.setDownload(Report.Provider.MODRINTH, jar, download);
                }
            }
        }
    }

    /**
     * Works in two phases. Fingerprint batches first map each installed file to CurseForge's
     * record of it. Then, for each matched file, the project's compatible files are loaded and the
     * newest one dated strictly after the installed file is chosen. Download URLs and project
     * pages are filled in along the way.
     */
    private void checkCurseForge(Report report, Settings settings) throws IOException, InterruptedException {
        Map<Long, List<ModScanner.Jar>> byFingerprint = new LinkedHashMap<>();
        for (ModScanner.Jar jar : report.scanned) {
            byFingerprint.computeIfAbsent(jar.fingerprint(), ignored -> new ArrayList<>()).add(jar);
        }
        Map<Long, JsonObject> installedByFingerprint = new LinkedHashMap<>();
        List<Long> fingerprints = new ArrayList<>(byFingerprint.keySet());
        for (int i = 0; i < fingerprints.size(); i += 100) {
            List<Long> batch = fingerprints.subList(i, Math.min(i + 100, fingerprints.size()));
            JsonArray array = new JsonArray(); batch.forEach(array::add);
            JsonObject body = new JsonObject(); body.add("fingerprints", array);
            JsonObject response = post(curseforgeBase + "/fingerprints/" + MC_GAME_ID, body, settings.curseforgeKey());
            JsonArray exact = requiredArray(requiredObject(response, "data", "CurseForge fingerprints"),
                    "exactMatches", "CurseForge fingerprints");
            for (JsonElement element : exact) {
                if (!element.isJsonObject()) throw schema("CurseForge exactMatches item");
                JsonObject file = requiredObject(element.getAsJsonObject(), "file", "CurseForge exact match");
                // A missing or negative fingerprint aborts the provider. Matches for fingerprints
                // that were not requested are ignored; if one fingerprint matches twice, the later
                // match wins.
                long fingerprint = requiredNumber(file, "fileFingerprint", "CurseForge exact match");
                if (byFingerprint.containsKey(fingerprint)) installedByFingerprint.put(fingerprint, file);
            }
            // Only fingerprints from the current batch are checked, and those without an exact
            // match are marked NOT_FOUND_BY_HASH.
            for (long fingerprint : batch) {
                if (!installedByFingerprint.containsKey(fingerprint)) {
                    for (ModScanner.Jar jar : byFingerprint.get(fingerprint)) {
                        report.set(Report.Provider.CURSEFORGE, jar,
                                Report.Status.NOT_FOUND_BY_HASH, "HASH_NOT_FOUND");
                    }
                }
            }
        }

        // Both maps cache per project id, so several installed files from one project trigger only
        // one file listing and one project lookup.
        Map<Long, List<JsonObject>> filesByProject = new HashMap<>();
        Map<Long, String[]> projectByMod = new HashMap<>();
        for (Map.Entry<Long, JsonObject> entry : installedByFingerprint.entrySet()) {
            JsonObject installed = entry.getValue();
            long modId = requiredNumber(installed, "modId", "CurseForge installed file");
            // requiredNumber already rejects negatives; this also rejects zero.
            if (modId <= 0) throw schema("CurseForge modId");
            List<JsonObject> files = filesByProject.get(modId);
            if (files == null) {
                files = loadCompatibleFiles(modId, settings, report);
                filesByProject.put(modId, files);
            }
            JsonObject newer = null;
            for (JsonObject file : files) {
                // Skips the installed file itself and any candidate not dated strictly after it.
                if (number(file, "id") == number(installed, "id")
                        || !strictlyNewer(string(installed, "fileDate"), string(file, "fileDate"))) continue;
                // Keeps the latest date, and ties keep the first candidate seen. With candidates
                // dated T1 then T2 (T1 earlier than T2), both newer than the installed file, T1 is
                // taken first and then replaced by T2.
                if (newer == null || strictlyNewer(string(newer, "fileDate"), string(file, "fileDate"))) newer = file;
            }
            if (newer == null) {
                for (ModScanner.Jar jar : byFingerprint.get(entry.getKey())) {
                    report.set(Report.Provider.CURSEFORGE, jar, new Report.Outcome(
                            Report.Status.UP_TO_DATE, "NO_NEWER_COMPATIBLE_VERSION",
                            fallback(string(installed, "displayName"), string(installed, "fileName")), "", ""));
                }
                continue;
            }
            // project[0] is the display name, project[1] the website URL.
            String[] project = projectByMod.get(modId);
            if (project == null) {
                project = new String[] { "", "" };
                // Lookup failures leave both strings empty, and the empty result is cached, so a
                // project is queried at most once per check.
                try {
                    JsonObject data = requiredObject(get(curseforgeBase + "/mods/" + modId,
                            settings.curseforgeKey()), "data", "CurseForge project");
                    project[0] = string(data, "name");
                    project[1] = string(requiredObject(data, "links", "CurseForge project"), "websiteUrl");
                } catch (InterruptedException error) { throw error; } catch (Exception ignored) {}
                projectByMod.put(modId, project);
            }
            // Non-https or malformed URLs become empty, which disables building the page link
            // below.
            String projectUrl = https(project[1]);
            long fileId = number(newer, "id");
            // When the chosen file has no usable https download URL, the dedicated endpoint is
            // asked. The result is written into the cached file object, so later installed files
            // that pick the same object reuse it.
            if (fileId > 0 && https(string(newer, "downloadUrl")).isBlank()) {
                try {
                    JsonObject response = get(curseforgeBase + "/mods/" + modId + "/files/" + fileId
                            + "/download-url", settings.curseforgeKey());
                    String download = https(string(response, "data"));
                    if (!download.isBlank()) newer.addProperty("downloadUrl", download);
                } catch (InterruptedException error) { throw error; } catch (Exception ignored) {}
            }
            // Trailing slashes are trimmed before appending, so a project URL ending in "/x/" with
            // file id 42 gives ".../x/files/42". A missing URL or id leaves the page empty.
            String page = projectUrl.isBlank() || fileId <= 0 ? ""
                    : projectUrl.replaceAll("/+$", "") + "/files/" + fileId;
            // Without a project page, the download URL serves as the link.
            page = fallback(page, https(string(newer, "downloadUrl")));
            Report.Download download = curseForgeDownload(newer, modId, fileId, page);
            for (ModScanner.Jar jar : byFingerprint.get(entry.getKey())) {
                report.set(Report.Provider.CURSEFORGE, jar, new Report.Outcome(
                        Report.Status.UPDATE_AVAILABLE, "NEWER_COMPATIBLE_VERSION",
                        fallback(string(installed, "displayName"), string(installed, "fileName")),
                        fallback(string(newer, "displayName"), string(newer, "fileName")), page));
                // The display name falls back from the project name, to the new file's display
                // name, to the jar's own file name.
                report.updates.add(new Report.Update("CurseForge", fallback(project[0],
                        fallback(string(newer, "displayName"), jar.absolute().getFileName().toString())),
                        fallback(string(installed, "displayName"), string(installed, "fileName")),
                        fallback(string(newer, "displayName"), string(newer, "fileName")), page,
                        jar.relative(), string(newer, "fileDate")));
                if (download != null) report.setDownload(Report.Provider.CURSEFORGE, jar, download);
            }
        }
    }

    /**
     * Pages through a project's files filtered by game version and loader in the query. It
     * validates each page's pagination and skips repeated ids, unavailable files and server packs.
     * It keeps only the release types the settings allow, and stops early at MAX_CF_FILES with a
     * warning.
     */
    private List<JsonObject> loadCompatibleFiles(long modId, Settings settings, Report report)
            throws IOException, InterruptedException {
        List<JsonObject> compatible = new ArrayList<>();
        Set<Long> seenIds = new HashSet<>();
        int index = 0;
        while (index < MAX_CF_FILES) {
            String url = curseforgeBase + "/mods/" + modId + "/files?gameVersion="
                    + "1.21.1" + "&modLoaderType=6&pageSize=" + PAGE_SIZE + "&index=" + index;
            JsonObject response = get(url, settings.curseforgeKey());
            JsonArray data = requiredArray(response, "data", "CurseForge files");
            JsonObject pagination = requiredObject(response, "pagination", "CurseForge files");
            long responseIndex = requiredNumber(pagination, "index", "CurseForge pagination");
            long pageCount = requiredNumber(pagination, "resultCount", "CurseForge pagination");
            long totalCount = requiredNumber(pagination, "totalCount", "CurseForge pagination");
            // The echoed index must equal the requested one, resultCount must equal the array size
            // and totalCount cannot be smaller than the page; otherwise the response is rejected.
            if (responseIndex != index || pageCount != data.size() || totalCount < pageCount) {
                throw schema("CurseForge pagination values");
            }
            for (JsonElement element : data) {
                if (!element.isJsonObject()) throw schema("CurseForge file item");
                JsonObject file = element.getAsJsonObject();
                long fileId = requiredNumber(file, "id", "CurseForge file item");
                // A file repeated across pages is counted once.
                if (!seenIds.add(fileId)) continue;
                // An absent or null isAvailable counts as available; an absent or null
                // isServerPack counts as not a server pack.
                if (file.has("isAvailable") && !file.get("isAvailable").isJsonNull()
                        && !file.get("isAvailable").getAsBoolean()) continue;
                if (file.has("isServerPack") && !file.get("isServerPack").isJsonNull()
                        && file.get("isServerPack").getAsBoolean()) continue;
                // Release types: 1 = release, 2 = beta, 3 = alpha.
                int releaseType = (int) requiredNumber(file, "releaseType", "CurseForge file item");
                if (releaseType == 1
                        || releaseType == 2 && settings.includeBeta()
                        || releaseType == 3 && settings.includeAlpha()) {
                    compatible.add(file);
                }
            }
            // For example, totalCount 120 with pages of 50, 50 and 20 moves the index to 50, 100
            // and then 120, where the list is returned.
            index += (int) pageCount;
            if (index >= totalCount) return compatible;
            // Guards against a page that advances nothing, which would otherwise request the same
            // index forever.
            if (pageCount == 0 || index <= responseIndex) throw schema("CurseForge pagination progress");
            // After ten full pages the index reaches 500. The warning is added only when more
            // files remain, because an exact total of 500 returns above.
            if (index >= MAX_CF_FILES) {
                report.warnings.add(Messages.text(settings, "CurseForge project ID ", "CurseForge: у проекта ID ")
                        + modId + Messages.text(settings, " has more than ", " больше ") + MAX_CF_FILES
                        + Messages.text(settings, " sampled files; results may be incomplete.",
                        " файлов в выборке; результат может быть неполным."));
                return compatible;
            }
        }
        return compatible;
    }

    private JsonObject get(String url, String key) throws IOException, InterruptedException {
        return transport.send("GET", URI.create(url), null, key);
    }

    /**
     * The body is serialized with toString; URL strings are parsed by URI.create, which throws an
     * unchecked exception for malformed input.
     */
    private JsonObject post(String url, JsonObject body, String key) throws IOException, InterruptedException {
        return transport.send("POST", URI.create(url), body.toString(), key);
    }

    /**
     * The only HTTP seam: an implementation returns the parsed JSON object root or throws. A null
     * body marks a GET, and a blank key means no API key.
     */
    @FunctionalInterface interface Transport {
        JsonObject send(String method, URI uri, String body, String key)
                throws IOException, InterruptedException;
    }

    /**
     * Holds one HttpClient per settings object. beginCheck sets scanId and deadlineNanos, which
     * send reads on every attempt; both are volatile so a restart on another thread is visible.
     */
    static final class JdkTransport implements Transport {
        private final HttpClient client; private final Settings settings;
        private volatile long deadlineNanos; private volatile String scanId = "scan-unknown";
        /**
         * Redirects are never followed, so a 3xx reply is not 2xx and not retryable, and send
         * throws an ApiException.
         */
        JdkTransport(Settings settings) { this.settings = settings; this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(12)).followRedirects(HttpClient.Redirect.NEVER).build();
            // Starts a budget immediately, so send works even if beginCheck is never called
            // explicitly.
            beginCheck("scan-" + shortId()); }
        void beginCheck() { beginCheck("scan-" + shortId()); }
        void beginCheck(String id) { this.scanId = id;
            deadlineNanos = System.nanoTime() + Duration.ofSeconds(settings.checkBudgetSeconds()).toNanos(); }
        @Override
        public JsonObject send(String method, URI uri, String body, String key) throws IOException, InterruptedException {
            // Loops until a 2xx reply is parsed or an exception ends the request; attempt starts
            // at 1 and counts every request, including the first.
            for (int attempt = 1;; attempt++) {
                String requestId = scanId + "-" + shortId();
                long remaining = deadlineNanos - System.nanoTime();
                // The exhausted budget surfaces as HttpTimeoutException, which the code helper
                // reports as TIMEOUT.
                if (remaining <= 0) {
                    throw new HttpTimeoutException("исчерпан общий бюджет проверки API");
                }
                // The per-request timeout is the smaller of the configured timeout and the
                // remaining budget, but at least 1 ms. A 10 s setting with 3.2 s left gives 3200
                // ms.
                long requestTimeout = Math.min(Duration.ofSeconds(settings.requestTimeoutSeconds()).toMillis(),
                        Duration.ofNanos(remaining).toMillis());
                requestTimeout = Math.max(1, requestTimeout);
                HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(requestTimeout))
                        .header("Accept", "application/json")
                        .header("User-Agent", "ServerModUpdater/1.2.0 (NeoForge 1.21.1; manual updates)");
                // Modrinth calls pass a blank key, so only CurseForge requests carry x-api-key.
                if (!key.isBlank()) request.header("x-api-key", key);
                if ("POST".equals(method)) request.header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
                else request.GET();
                long started = System.nanoTime();
                HttpResponse<String> response;
                try {
                    response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                } catch (IOException | InterruptedException error) {
                    LOGGER.debug("ModUpdates HTTP scanId=" + scanId + " requestId=" + requestId
                            + " provider=" + provider(uri) + " method=" + method + " path=" + safePath(uri)
                            + " attempt=" + attempt + " outcome=" + error.getClass().getSimpleName()
                            + " durationMs=" + elapsedMillis(started) + " retry=false");
                    throw error;
                }
                // Retrying is allowed while attempt <= maxRetries. With maxRetries 2, attempts 1
                // and 2 may retry, so at most three requests are sent.
                int status = response.statusCode(); boolean retryable = retryable(status) && attempt <= settings.maxRetries();
                // Only the presence of Retry-After is logged, and the rate-limit header goes
                // through safeHeader; no header text is logged as received.
                LOGGER.debug("ModUpdates HTTP scanId=" + scanId + " requestId=" + requestId
                        + " provider=" + provider(uri) + " method=" + method
                        + " path=" + safePath(uri) + " attempt=" + attempt
                        + " status=" + status + " durationMs=" + elapsedMillis(started)
                        + " retry=" + retryable
                        + " retryAfterPresent=" + response.headers().firstValue("Retry-After").isPresent()
                        + " rateLimitRemaining=" + safeHeader(response, "X-RateLimit-Remaining"));
                if (status >= 200 && status < 300) {
                    try {
                        // Gson parse errors are unchecked and get wrapped here. A non-object root
                        // throws through schema, which is already an IOException and is not caught
                        // by this handler.
                        JsonElement parsed = JsonParser.parseString(response.body());
                        if (!parsed.isJsonObject()) throw schema("API response root");
                        return parsed.getAsJsonObject();
                    } catch (RuntimeException error) { throw new InvalidResponseException(
                            "некорректный JSON API", error); }
                }
                if (!retryable) throw new ApiException(status);
                long delay = retryDelay(response, attempt, settings);
                // If the computed wait would pass the deadline, the last status is reported at
                // once instead of sleeping into a timeout.
                if (System.nanoTime() + Duration.ofMillis(delay).toNanos() > deadlineNanos) {
                    throw new ApiException(status);
                }
                LOGGER.debug("ModUpdates retry scanId=" + scanId + " requestId=" + requestId
                        + " provider=" + provider(uri)
                        + " status=" + status + " delayMs=" + delay);
                // An interrupt during the wait ends the request with InterruptedException.
                Thread.sleep(delay);
            }
        }
        private static long elapsedMillis(long started) {
            return Duration.ofNanos(System.nanoTime() - started).toMillis();
        }
        /**
         * Classifies the host only for log labels.
         */
        private static String provider(URI uri) {
            String host = uri.getHost() == null ? "unknown" : uri.getHost().toLowerCase(Locale.ROOT);
            return host.contains("curseforge") || host.contains("forgecdn") ? "curseforge"
                    : host.contains("modrinth") ? "modrinth" : "other";
        }
        /**
         * Logs only the raw path, never the query string; an empty path logs as "/".
         */
        static String safePath(URI uri) {
            return uri.getRawPath() == null || uri.getRawPath().isBlank() ? "/" : uri.getRawPath();
        }
        private static String safeHeader(HttpResponse<?> response, String name) {
            String value = response.headers().firstValue(name).orElse("");
            // Logs only 1–12 digit values. A missing header logs "absent", and any other value
            // logs "redacted".
            return value.matches("[0-9]{1,12}") ? value : (value.isBlank() ? "absent" : "redacted");
        }
        private static boolean retryable(int status) {
            return status == 429 || status == 500 || status == 502 || status == 503 || status == 504;
        }
        /**
         * Tries the sources in order: Retry-After as seconds, Retry-After as an RFC 1123 date,
         * X-Ratelimit-Reset as seconds, then exponential backoff with jitter. Every result is
         * capped at retryMaxDelayMillis. A Retry-After of "3" gives 3000 ms.
         */
        private static long retryDelay(HttpResponse<?> response, int attempt, Settings settings) {
            String retryAfter = response.headers().firstValue("Retry-After").orElse("").trim();
            // Negative seconds become a zero delay; non-numeric text falls through to the date
            // form.
            try { return Math.min(settings.retryMaxDelayMillis(), Math.max(0, Long.parseLong(retryAfter) * 1_000)); }
            catch (NumberFormatException ignored) {}
            try {
                ZonedDateTime date = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME);
                long millis = Duration.between(Instant.now(), date.toInstant()).toMillis();
                // A date already in the past is ignored and the rate-limit header is tried next.
                if (millis > 0) return Math.min(settings.retryMaxDelayMillis(), millis);
            } catch (RuntimeException ignored) {}
            String limitReset = response.headers().firstValue("X-Ratelimit-Reset").orElse("").trim();
            try {
                return Math.min(settings.retryMaxDelayMillis(), Math.max(0, Long.parseLong(limitReset) * 1_000));
            } catch (NumberFormatException ignored) {
                // Backoff doubles per attempt, with the exponent capped at 10. With a base of 500
                // ms, attempt 3 gives 2000 ms plus jitter in [0, 250).
                long exponential = settings.retryBaseDelayMillis() * (1L << Math.min(attempt - 1, 10));
                long jitter = ThreadLocalRandom.current().nextLong(Math.max(1, settings.retryBaseDelayMillis() / 2));
                return Math.min(settings.retryMaxDelayMillis(), exponential + jitter);
            }
        }
    }

    static final class ApiException extends IOException {
        /**
         * The status is kept for mapping to report status and code; the message wording depends on
         * whether the status is an auth, rate-limit, server-error or other failure.
         */
        final int status; ApiException(int status) { super(status == 401 || status == 403
            ? "доступ запрещён, HTTP " + status
            : status == 429 ? "лимит запросов, HTTP 429"
            : status >= 500 ? "временная ошибка API, HTTP " + status : "HTTP " + status); this.status = status; }
    }

    /**
     * ApiException must be tested before IOException because it is a subclass. Remaining 4xx
     * statuses count as INVALID_RESPONSE, 5xx as PROVIDER_UNAVAILABLE, other IO failures as
     * NETWORK_ERROR, and non-IO exceptions as PROVIDER_UNAVAILABLE.
     */
    private static Report.Status status(Exception error) {
        if (error instanceof InvalidResponseException) return Report.Status.INVALID_RESPONSE;
        if (error instanceof ApiException api) return switch (api.status) {
            case 401 -> Report.Status.AUTH_REQUIRED;
            case 403 -> Report.Status.FORBIDDEN;
            case 429 -> Report.Status.RATE_LIMITED;
            default -> api.status >= 500 ? Report.Status.PROVIDER_UNAVAILABLE : Report.Status.INVALID_RESPONSE;
        };
        if (error instanceof HttpTimeoutException) return Report.Status.NETWORK_ERROR;
        if (error instanceof IOException) return Report.Status.NETWORK_ERROR;
        return Report.Status.PROVIDER_UNAVAILABLE;
    }
    /**
     * Test order mirrors status: specific subclasses first, so an API failure yields e.g.
     * "HTTP_429" rather than "IO_ERROR".
     */
    private static String code(Exception error) {
        if (error instanceof InvalidResponseException) return "INVALID_RESPONSE";
        if (error instanceof ApiException api) return "HTTP_" + api.status;
        if (error instanceof HttpTimeoutException) return "TIMEOUT";
        if (error instanceof IOException) return "IO_ERROR";
        return "PROVIDER_ERROR";
    }
    /**
     * Returns rather than throws, so call sites write "throw schema(...)" and the compiler sees
     * the path end.
     */
    private static IOException schema(String context) {
        return new InvalidResponseException(
                "неожиданная схема ответа: " + context, null);
    }

    /**
     * Separates unparseable or unexpected bodies from transport failures; status and code map it
     * to INVALID_RESPONSE.
     */
    private static final class InvalidResponseException extends IOException {
        InvalidResponseException(String message, Throwable cause) { super(message, cause); }
    }
    /**
     * Falls back to the exception's class name when it has no message.
     */
    private static String failure(Exception error) {
        String message = error.getMessage(); return message == null || message.isBlank()
                ? error.getClass().getSimpleName() : message;
    }
    private static String withoutTrailingSlash(String value) { return value.replaceAll("/+$", ""); }
    /**
     * Keeps only https URLs, in ASCII form; any other scheme or a string URI.create rejects
     * becomes empty.
     */
    private static String https(String value) {
        try { URI uri = URI.create(value); return "https".equalsIgnoreCase(uri.getScheme()) ? uri.toASCIIString() : ""; }
        catch (IllegalArgumentException ignored) { return ""; }
    }
    /**
     * Both values must parse as ISO-8601 instants; if either fails, the candidate never counts as
     * newer.
     */
    static boolean strictlyNewer(String installed, String candidate) {
        try { return Instant.parse(candidate).isAfter(Instant.parse(installed)); }
        catch (DateTimeParseException ignored) { return false; }
    }
    /**
     * A null or blank value takes the fallback, and a null fallback becomes an empty string, so
     * the result is never null.
     */
    private static String fallback(String value, String fallback) { return value == null || value.isBlank() ? fallback == null ? "" : fallback : value; }
    /**
     * Takes the first eight characters of a random UUID as a short id for correlating log lines.
     */
    private static String shortId() { return UUID.randomUUID().toString().substring(0, 8); }

    /**
     * Returns null when the version has no files array or no object entries. Otherwise it picks
     * the file marked primary (the last such one if several are marked), or else the first file.
     */
    private static Report.Download modrinthDownload(
            JsonObject version, String projectId, String versionId, String page) {
        if (!version.has("files") || !version.get("files").isJsonArray()) return null;
        JsonObject selected = null;
        for (JsonElement element : version.getAsJsonArray("files")) {
            if (!element.isJsonObject()) continue;
            JsonObject file = element.getAsJsonObject();
            if (selected == null || file.has("primary") && file.get("primary").getAsBoolean()) {
                selected = file;
            }
        }
        if (selected == null) return null;
        JsonObject hashes = selected.has("hashes") && selected.get("hashes").isJsonObject()
                ? selected.getAsJsonObject("hashes") : new JsonObject();
        // Prefers sha512 over sha1; with neither, both the algorithm and the hash are empty.
        String algorithm = hashes.has("sha512") ? "sha512"
                : hashes.has("sha1") ? "sha1" : "";
        // The URL passes through https() and a missing size becomes -1, because number returns -1
        // for absent fields.
        return new Report.Download(Report.Provider.MODRINTH, projectId, versionId,
                string(selected, "filename"), https(string(selected, "url")), number(selected, "size"),
                algorithm, string(hashes, algorithm), string(version, "version_number"),
                string(version, "date_published"), page);
    }

    private static Report.Download curseForgeDownload(
            JsonObject file, long modId, long fileId, String page) {
        String algorithm = "", hash = "";
        // With entries md5 then sha256, md5 is recorded first and then replaced by sha256, where
        // the loop stops.
        if (file.has("hashes") && file.get("hashes").isJsonArray()) {
            for (JsonElement element : file.getAsJsonArray("hashes")) {
                if (!element.isJsonObject()) continue;
                JsonObject candidate = element.getAsJsonObject();
                // Algorithm codes: 1 = sha1, 2 = md5, 3 = sha256; md5 is kept only if nothing stronger follows.
                long code = number(candidate, "algo");
                if (code == 1 || code == 2 || code == 3) {
                    algorithm = code == 1 ? "sha1" : code == 2 ? "md5" : "sha256";
                    hash = string(candidate, "value");
                    if (!"md5".equals(algorithm)) break;
                }
            }
        }
        // Ids are stored as strings to fit the same Download shape as Modrinth; an unusable
        // download URL is stored as empty.
        return new Report.Download(Report.Provider.CURSEFORGE, Long.toString(modId),
                Long.toString(fileId), string(file, "fileName"), https(string(file, "downloadUrl")),
                number(file, "fileLength"), algorithm, hash,
                fallback(string(file, "displayName"), string(file, "fileName")),
                string(file, "fileDate"), page);
    }
    private static JsonArray strings(List<String> values) { JsonArray array = new JsonArray(); values.forEach(array::add); return array; }
    /**
     * Absent or null means "not found" and returns null; any other non-object value is a schema
     * error.
     */
    private static JsonObject mapValue(JsonObject object, String key, String context) throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) return null;
        if (!object.get(key).isJsonObject()) throw schema(context + " entry");
        return object.getAsJsonObject(key);
    }
    /**
     * A null parent, a missing field and a wrong type all raise the same schema error, naming the
     * context and field.
     */
    private static JsonObject requiredObject(JsonObject object, String field, String context) throws IOException {
        if (object != null && object.has(field) && object.get(field).isJsonObject()) return object.getAsJsonObject(field);
        throw schema(context + "." + field);
    }
    private static JsonArray requiredArray(JsonObject object, String field, String context) throws IOException {
        if (object != null && object.has(field) && object.get(field).isJsonArray()) return object.getAsJsonArray(field);
        throw schema(context + "." + field);
    }
    /**
     * Missing, null, array and object values all give an empty string; numbers and booleans give
     * their text form.
     */
    private static String string(JsonObject object, String key) { if (object == null || !object.has(key) || object.get(key).isJsonNull()) return ""; JsonElement value = object.get(key); return value.isJsonPrimitive() ? value.getAsString() : ""; }
    /**
     * Returns -1 when the field is missing or not a whole number, so "12.5" yields -1.
     */
    private static long number(JsonObject object, String key) { try { return Long.parseLong(string(object, key)); } catch (NumberFormatException ignored) { return -1; } }
    /**
     * Missing values and real negative values cannot be told apart, and both throw; zero is
     * accepted.
     */
    private static long requiredNumber(JsonObject object, String field, String context) throws IOException {
        long value = number(object, field);
        if (value < 0) throw schema(context + "." + field);
        return value;
    }
}
