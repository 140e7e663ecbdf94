/*
 * Runs UpdateChecker against the shared catalogue provider and against a local HttpServer that
 * scripts its response codes. A newer version means a later publish date among the version types
 * the settings allow. With releases only, neither a later beta nor an earlier-dated 2.0 counts,
 * while enabling betas and then alphas picks the newest allowed type. Other tests show that the
 * newer release is still found among many later betas, that an unknown file is NOT_FOUND_BY_HASH,
 * and that each scripted failure gives a Modrinth status after a set number of calls.
 */
package dev.valnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {
    private static final Path CATALOGUE = ServerConsole.CATALOGUE;

    @TempDir
    Path dir;

    private Report check(boolean beta, boolean alpha, Path... installed) throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        // Replaces existing copies, because one test may call check several times with the same
        // JAR.
        for (Path jar : installed) Files.copy(jar, dir.resolve("mods").resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        Settings settings = new Settings(ServerConsole.KEY, beta, alpha, false);
        return new UpdateChecker(settings).check(dir, settings);
    }

    private static void assertOutcome(String expected, Report report, String jar) {
        for (Report.Provider provider : Report.Provider.values()) {
            // Expects the same text from both providers. When nothing is newer, available is
            // empty, so the expected string ends in a space.
            Report.Outcome outcome = report.outcomes.get("mods/" + jar).get(provider);
            assertEquals(expected, outcome.status() + " " + outcome.available(), provider + " " + jar);
        }
    }

    @Test
    void newerMeansALaterPublishDateOfAnAllowedVersionType() throws Exception {
        Path typed = ServerConsole.version("typed", "typed-1.0.jar", 10);
        ServerConsole.version("typed", "typed-2.0-beta.jar", 30);
        ServerConsole.version("typed", "typed-3.0-alpha.jar", 40);
        Path dated = ServerConsole.version("dated", "dated-1.0.jar", 10);
        // dated-2.0 is published on day 5, before 1.0's day 10, so it is not newer despite its
        // name.
        ServerConsole.version("dated", "dated-2.0.jar", 5);
        Report release = check(false, false, typed, dated);
        assertOutcome("UP_TO_DATE ", release, "typed-1.0.jar");
        assertOutcome("UP_TO_DATE ", release, "dated-1.0.jar");
        // With betas on, the beta from day 30 is the newest allowed. With alphas on too, the alpha
        // from day 40 wins.
        assertOutcome("UPDATE_AVAILABLE typed-2.0-beta", check(true, false, typed), "typed-1.0.jar");
        assertOutcome("UPDATE_AVAILABLE typed-3.0-alpha", check(true, true, typed), "typed-1.0.jar");
    }

    @Test
    void theNewerReleaseIsFoundOnALaterPageAndUnknownFilesAreNotFound() throws Exception {
        Path installed = ServerConsole.version("paged", "paged-1.jar", 1);
        ServerConsole.version("paged", "paged-2.jar", 2);
        // Fifty-eight betas dated after paged-2 come between it and the newest versions. With
        // betas off, paged-2 must still be reported.
        for (int day = 3; day <= 60; day++) ServerConsole.version("paged", "paged-" + day + "-beta.jar", day);
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/unknown.jar"), "not in the catalogue");
        Report report = check(false, false, installed);
        assertOutcome("UPDATE_AVAILABLE paged-2", report, "paged-1.jar");
        assertOutcome("NOT_FOUND_BY_HASH ", report, "unknown.jar");
    }

    @Test
    void failingProvidersGiveTheirStatusPerFileAfterRetries() throws Exception {
        Deque<Integer> statuses = new ConcurrentLinkedDeque<>();
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            calls.incrementAndGet();
            // Once the scripted codes run out, every request is answered with 200.
            int status = statuses.isEmpty() ? 200 : statuses.poll();
            // 299 is only a marker in the script. It is sent as 200 with a body that is not JSON.
            byte[] body = (status == 299 ? "not json" : "{}").getBytes(StandardCharsets.UTF_8);
            // Retry-After of 0 lets retries run without waiting.
            exchange.getResponseHeaders().set("Retry-After", "0");
            exchange.sendResponseHeaders(status == 299 ? 200 : status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Files.createDirectories(dir.resolve("mods"));
            Files.writeString(dir.resolve("mods/a.jar"), "a");
            Settings settings = new Settings("", false, false, false, 2, 100L, 100L, 5, 30);
            String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
            // Columns are: the codes returned in order, the expected Modrinth status, and the
            // expected request count. Codes 401 and 403 end after one call, while 429 and the 5xx
            // codes are tried three times.
            Object[][] cases = { { List.of(401), "AUTH_REQUIRED", 1 }, { List.of(403), "FORBIDDEN", 1 },
                    { List.of(429, 429, 429), "RATE_LIMITED", 3 }, { List.of(500, 502, 504), "PROVIDER_UNAVAILABLE", 3 },
                    { List.of(299), "INVALID_RESPONSE", 1 }, { List.of(503), "NOT_FOUND_BY_HASH", 3 } };
            for (Object[] c : cases) {
                // Resets the script and the call counter, so each row starts fresh.
                statuses.clear();
                statuses.addAll((List<Integer>) c[0]);
                calls.set(0);
                // Both base URLs point at the local server, so every request from both providers
                // is counted in calls.
                Report report = new UpdateChecker(new UpdateChecker.JdkTransport(settings), base + "/v2", base + "/v1").check(dir, settings);
                assertEquals(c[1], report.outcomes.get("mods/a.jar").get(Report.Provider.MODRINTH).status().name(), c[0].toString());
                assertEquals(c[2], calls.get(), c[0].toString());
            }
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }
}
