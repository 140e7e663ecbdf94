/*
 * Drives the mod end to end through ServerConsole. Each test sets up a server folder, copies
 * catalogue JARs served by ProviderServer into mods, runs /modupdates commands, and checks the
 * console text, the mods folder and the written reports. Two helpers build shared starting points.
 * checked installs an older version, publishes a newer one and waits for the check. updated then
 * runs a dry run and confirms it with the token that dry run printed. Commands that work in the
 * background are followed by await, which pumps server tasks until the expected line appears and
 * status shows no active operation.
 */
package dev.valnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the mod as an operator runs it from the console. */
class JobsTest {
    @TempDir
    Path dir;

    /** A server with the older of two catalogue versions of the project installed, after a completed check. */
    private ServerConsole checked(String project, String... config) throws Exception {
        // Any config lines are written before the mod loads, so they apply from the first command.
        ServerConsole console = new ServerConsole(dir, config);
        // Version 1.0 (day 10) is installed. Version 1.1 (day 20) exists only in the catalogue and
        // is newer by publish date.
        console.mods(ServerConsole.version(project, project + "-1.0.jar", 10));
        ServerConsole.version(project, project + "-1.1.jar", 20);
        console.run("modupdates check");
        // Blocks until the check's output contains "report=" and no operation is still active.
        console.await("report=");
        return console;
    }

    private ServerConsole updated(String project, String... config) throws Exception {
        ServerConsole console = checked(project, config);
        console.run("modupdates update all dryrun");
        // Reads the token from the last "confirm <token> (" line of the dry run, so each confirm
        // uses the token just issued.
        console.run("modupdates update all confirm " + console.last("confirm (\\w+) \\("));
        console.await(": OK: Installed");
        return console;
    }

    private String report() throws Exception {
        try (Stream<Path> reports = Files.list(dir.resolve("modupdates/reports"))) {
            // Takes the first Markdown report. Callers run a single check, so there is only one.
            return Files.readString(reports.filter(p -> p.toString().endsWith(".md")).findFirst().orElseThrow());
        }
    }

    private List<String> mods() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("mods"))) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void loadCreatesConfigAndRollsBackAnInterruptedUpdate() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Files.writeString(mods.resolve("old.jar.old"), "original");
        // The journal lists old.jar as the source, but only the backup exists. Loading the mod is
        // expected to move the backup back and delete the journal.
        Files.writeString(mods.resolve(".modupdates-MU-1.journal"), "state=PREPARED\nsource=" + mods.resolve("old.jar")
                + "\ndestination=" + mods.resolve("new.jar") + "\nbackup=" + mods.resolve("old.jar.old") + "\n");
        ServerConsole console = new ServerConsole(dir);
        // Loading creates the config file with defaults, such as a 25-second request timeout.
        assertTrue(Files.readString(dir.resolve("config/modupdates.properties")).contains("requestTimeoutSeconds=25"));
        assertEquals("original", Files.readString(mods.resolve("old.jar")));
        assertFalse(Files.exists(mods.resolve(".modupdates-MU-1.journal")));
        // The rollback done during load counts as a file change, so status carries the restart
        // reminder.
        assertTrue(console.run("modupdates update status").contains("restartReminder=true\nMod files changed. Restart the server"));
    }

    @Test
    void commandsNeedPermissionLevelTwo() throws Exception {
        ServerConsole console = new ServerConsole(dir);
        // At level 1 the command tree reports an unknown command rather than a permission failure.
        // At level 2 the help text is printed.
        assertTrue(console.run(1, "modupdates help").startsWith("[syntax] Unknown or incomplete command"));
        assertTrue(console.run(2, "modupdates help").startsWith("/modupdates check"));
    }

    @Test
    void planCommandsAreRefusedWithoutAPlan() throws Exception {
        ServerConsole console = new ServerConsole(dir);
        // Every command that needs a plan gives the same refusal before any check has run.
        for (String command : List.of("list", "update list", "update all dryrun", "update all confirm AB", "update MU-1 modrinth", "rollback MU-1")) {
            assertEquals("[failure] [ModUpdates] No current plan; run /modupdates check.", console.run("modupdates " + command));
        }
    }

    @Test
    void checkFindsTheNewerVersionOnBothProvidersAndWritesTheReport() throws Exception {
        // This key matches the one ProviderServer was started with, so CurseForge answers as well
        // as Modrinth.
        ServerConsole console = new ServerConsole(dir, "curseforgeApiKey=" + ServerConsole.KEY);
        console.mods(ServerConsole.version("checkmod", "checkmod-1.0.jar", 10));
        ServerConsole.version("checkmod", "checkmod-1.1.jar", 20);
        console.run("modupdates check");
        // Sent before await, while the first check is still active, so it must be refused.
        assertTrue(console.run("modupdates check").contains("Another operation is already running."));
        // Both providers must report the newer 1.1, and nothing may be counted as unmatched.
        assertTrue(console.await("Done").contains("Done: files 1, with updates 1, unmatched/unverified 0. Modrinth: UPDATE_AVAILABLE=1; CurseForge: UPDATE_AVAILABLE=1"));
        try (Stream<Path> reports = Files.list(dir.resolve("modupdates/reports"))) {
            // Cuts each name down to what follows "-000.", leaving one JSON and one Markdown
            // report from the first check.
            assertEquals(List.of("json", "md"), reports.map(p -> p.toString().replaceAll(".*-000\\.", "")).sorted().toList());
        }
    }

    @Test
    void checkGivesARefusingProviderItsStatusAndAWarning() throws Exception {
        // A key that does not match makes CurseForge refuse, while Modrinth still finds the
        // update.
        ServerConsole console = checked("refusedmod", "curseforgeApiKey=wrong-key");
        assertTrue(console.await("Done").contains("Modrinth: UPDATE_AVAILABLE=1; CurseForge: FORBIDDEN=1"));
        assertTrue(report().contains("CurseForge: check did not complete (доступ запрещён, HTTP 403)"));
    }

    @Test
    void statusShowsTheLastScan() throws Exception {
        ServerConsole console = checked("statusmod");
        String status = console.run("modupdates status");
        // With no CurseForge key configured, status shows CurseForge as SKIPPED.
        assertTrue(status.contains(", files=1, updates=1, unresolved=0; operation=CHECK_COMPLETED; active=false"));
        assertTrue(status.endsWith("[ModUpdates] Modrinth: UPDATE_AVAILABLE=1; CurseForge: SKIPPED=1"));
    }

    @Test
    void listShowsEveryScannedFileAndUpdateListOnlyVerifiedOnes() throws Exception {
        ServerConsole console = new ServerConsole(dir);
        // unknown.jar is copied into mods and then removed from the catalogue, so no provider can
        // match it.
        console.mods(ServerConsole.version("listed", "unknown.jar", 1));
        Files.delete(ServerConsole.CATALOGUE.resolve("listed/unknown.jar"));
        console.mods(ServerConsole.version("listed", "listed-1.0.jar", 10));
        ServerConsole.version("listed", "listed-2.0.jar", 20);
        console.run("modupdates check");
        console.await("Done");
        String list = console.run("modupdates list");
        assertTrue(list.contains("| mods/listed-1.0.jar | modrinth=listed-2.0 https://modrinth.com/mod/"));
        assertTrue(list.contains("| mods/unknown.jar | UNMATCHED / UNVERIFIED"));
        // Two files fit on one page, so page 2 is outside the range.
        assertEquals("[failure] [ModUpdates] Page is outside range 1..1", console.run("modupdates list 2"));
        String updates = console.run("modupdates update list");
        // update list shows only files with a verified update, so the unmatched JAR is left out.
        assertTrue(updates.contains("mods/listed-1.0.jar") && !updates.contains("unknown.jar"));
    }

    @Test
    void dryRunNamesTheProviderAndChangesNothing() throws Exception {
        ServerConsole console = checked("drymod");
        String dry = console.run("modupdates update all dryrun");
        assertTrue(dry.contains("would replace 1; excluded 0. No files changed.\nMU-"));
        assertTrue(dry.contains(" | mods/drymod-1.0.jar -> drymod-1.1.jar via modrinth"));
        // The token is ten uppercase hexadecimal digits, valid for five minutes and a single use.
        assertTrue(dry.matches("(?s).*/modupdates update all confirm [0-9A-F]{10} \\(valid for 5 minutes and one use\\)"));
        assertEquals(List.of("drymod-1.0.jar"), mods());
    }

    @Test
    void dryRunTakesCurseForgeWhenModrinthDoesNotKnowTheFile() throws Exception {
        ServerConsole console = new ServerConsole(dir, "curseforgeApiKey=" + ServerConsole.KEY);
        // Builds 1.0 with a one-space ZIP comment and then changes that last byte to a tab.
        // Fingerprint ignores both bytes, but the file's exact bytes now differ from the
        // catalogue. The expected outcome is that Modrinth does not find the file by hash while
        // CurseForge still matches it.
        Path installed = console.mods(ServerConsole.version("spacedmod", "spacedmod-1.0.jar", 10, " "));
        byte[] bytes = Files.readAllBytes(installed);
        bytes[bytes.length - 1] = '\t';
        Files.write(installed, bytes);
        ServerConsole.version("spacedmod", "spacedmod-1.1.jar", 20);
        console.run("modupdates check");
        assertTrue(console.await("Done").contains("Modrinth: NOT_FOUND_BY_HASH=1; CurseForge: UPDATE_AVAILABLE=1"));
        // The dry run must pick the provider that has an actionable update.
        assertTrue(console.run("modupdates update all dryrun").contains("-> spacedmod-1.1.jar via curseforge"));
    }

    @Test
    void updateAllReplacesTheJarKeepsTheOldOneAndRefusesAReusedToken() throws Exception {
        ServerConsole console = updated("allmod", "enableAutoModpack=true");
        // With AutoModpack enabled, output after the install mentions "/amp generate".
        assertTrue(console.await("/amp generate").contains("OK: Installed allmod-1.1.jar; backup allmod-1.0.jar.old"));
        assertEquals(List.of("allmod-1.0.jar.old", "allmod-1.1.jar"), mods());
        String token = console.last("confirm (\\w+) \\(");
        // The token was used by the confirm in updated(), so presenting it again is rejected.
        assertEquals("[failure] [ModUpdates] Invalid or expired token; run dryrun again.", console.run("modupdates update all confirm " + token));
    }

    @Test
    void updateOneFromCurseForge() throws Exception {
        ServerConsole console = checked("onemod", "curseforgeApiKey=" + ServerConsole.KEY);
        // stableId derives the plan ID from the relative path, so the test does not need to parse
        // it from output.
        console.run("modupdates update " + UpdatePlan.stableId("mods/onemod-1.0.jar") + " curseforge");
        console.await("OK: Installed onemod-1.1.jar; backup onemod-1.0.jar.old");
        assertTrue(Files.exists(dir.resolve("mods/onemod-1.1.jar")));
    }

    @Test
    void updateOneRefusesUnknownIdsMissingProvidersAndChangedDownloads() throws Exception {
        ServerConsole console = checked("badmod");
        String id = UpdatePlan.stableId("mods/badmod-1.0.jar");
        // An ID that is not in the plan is reported as unknown or stale.
        assertTrue(console.run("modupdates update MU-000000000000 modrinth").contains("Unknown or stale ID"));
        // This check ran without a CurseForge key, so that provider has no verified file for the
        // item.
        assertTrue(console.run("modupdates update " + id + " curseforge").contains("No verified actionable file from that provider"));
        // Rewrites catalogue 1.1 with a comment after the check, so the bytes served at install
        // time no longer match the size recorded in the plan.
        ServerConsole.version("badmod", "badmod-1.1.jar", 20, "changed after the check");
        console.run("modupdates update " + id + " modrinth");
        assertTrue(console.await(": FAIL: ").contains(id + ": FAIL: download size does not match metadata"));
        // The failed install must leave the original JAR untouched.
        assertEquals(List.of("badmod-1.0.jar"), mods());
    }

    @Test
    void updateStatusShowsResultsAndTheReminder() throws Exception {
        String status = updated("statemod").run("modupdates update status");
        // After a completed update, status lists each item's result and sets the restart reminder.
        assertTrue(status.startsWith("[ModUpdates] operation=UPDATE_COMPLETED; active=false; restartReminder=true\nMU-"));
        assertTrue(status.contains(" | mods/statemod-1.0.jar | OK | Installed statemod-1.1.jar"));
        assertTrue(status.endsWith("Restart the server to apply them; no hot reload was performed."));
    }

    @Test
    void rollbackRestoresTheOldJarAndRefusesWithoutABackup() throws Exception {
        ServerConsole console = updated("backmod");
        String id = UpdatePlan.stableId("mods/backmod-1.0.jar");
        console.run("modupdates rollback " + id);
        console.await("OK: Restored backmod-1.0.jar");
        assertEquals(List.of("backmod-1.0.jar"), mods());
        // After the first rollback the backup is gone, so the second attempt fails to identify the
        // installed JAR.
        console.run("modupdates rollback " + id);
        assertTrue(console.await(id + ": FAIL").contains("FAIL: cannot uniquely identify the installed JAR"));
    }

    @Test
    void diagnoseCurseForgeAnswersByKey() throws Exception {
        ServerConsole console = new ServerConsole(dir);
        // Each row holds a key and the expected diagnose answer: the matching key answers OK,
        // another key gets 403, and an empty key is skipped.
        for (String[] expected : new String[][] { { ServerConsole.KEY, "HTTP 2xx / OK" }, { "other", "HTTP 403 / HTTP_403" }, { "", "SKIPPED" } }) {
            // Rewrites the config before each diagnose, and the expected answer changes with it,
            // so the command reads the current file.
            console.config("curseforgeApiKey=" + expected[0]);
            console.run("modupdates diagnose curseforge");
            console.await("diagnose: " + expected[1]);
        }
    }

    @Test
    void configPathShowsTheFileAndTheSettings() throws Exception {
        ServerConsole console = new ServerConsole(dir, "curseforgeApiKey=abc", "enableAutoModpack=true", "language=de_de");
        // de_de is not supported, so status shows en_us with a fallback note, and it shows the key
        // only as configured.
        assertEquals("[ModUpdates] Config: " + dir.resolve("config/modupdates.properties") + "; loaded=true; created=false; CurseForgeKey=configured; "
                + "language=en_us (fallback from unsupported value); enableAutoModpack=true", console.run("modupdates configpath"));
    }

    @Test
    void helpListsTheCommands() throws Exception {
        String help = new ServerConsole(dir).run("modupdates help");
        assertTrue(help.startsWith("/modupdates check | status | list [page] | configpath | help\n/modupdates update list [page]"));
        assertTrue(help.endsWith("all commands require OP level 2+; console is supported"));
    }

    @Test
    void suggestionsOfferPlanIdsAndProviders() throws Exception {
        ServerConsole console = checked("tabmod");
        String id = UpdatePlan.stableId("mods/tabmod-1.0.jar");
        // Rollback and update suggest the plan's IDs, with a partial "MU" prefix filtered to
        // matching IDs. After an ID, the two provider names are offered.
        assertEquals(List.of(id), console.complete("modupdates rollback "));
        assertEquals(List.of(id), console.complete("modupdates update MU"));
        assertEquals(List.of("modrinth", "curseforge"), console.complete("modupdates update " + id + " "));
    }

    @Test
    void russianLanguageTranslatesMessagesAndReports() throws Exception {
        ServerConsole console = checked("rumod", "language=ru_ru");
        // With language=ru_ru, the check messages, help and report heading come out in Russian.
        assertTrue(console.await("Готово: файлов 1, с обновлениями 1").contains("Проверка запущена"));
        assertTrue(console.run("modupdates help").contains("все команды требуют OP level 2+"));
        assertTrue(report().startsWith("# Обновления модов — NeoForge 1.21.1"));
    }

    @Test
    void serverStopShutsTheWorkerDown() throws Exception {
        ServerConsole console = new ServerConsole(dir);
        // Posting the stopping event straight onto the event bus shuts the worker down, so later
        // commands are refused.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        assertEquals("[failure] [ModUpdates] The server is stopping; operation not started.", console.run("modupdates check"));
    }
}
