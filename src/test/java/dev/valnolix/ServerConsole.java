/*
 * Loads the mod into a server folder through Main.load and runs Brigadier commands at a chosen
 * permission level, collecting every feedback line in one list. The static block creates a single
 * catalogue directory under target and starts ProviderServer on it once per JVM, so every test
 * class shares it. Files written by version() are what the providers then serve. run returns only
 * the lines its command added, and await pumps server tasks while polling update status until the
 * expected text appears and no operation is active.
 */
package dev.valnolix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import providers.ProviderServer;

/** The mod loaded by the console server stand-in in a server folder, with the provider replacement serving CATALOGUE. */
final class ServerConsole {
    static final String KEY = "test-key";
    static final Path CATALOGUE;

    static {
        try {
            CATALOGUE = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "catalogue");
            // Needs the javax.net.ssl.trustStore property. Any failure here aborts class
            // initialization, and every test using this class fails with it.
            ProviderServer.start(CATALOGUE, Path.of(System.getProperty("javax.net.ssl.trustStore")), KEY);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final Path dir;
    /**
     * A copy-on-write list, so the streams and subList views in run and await read a stable
     * snapshot while lines are appended.
     */
    final List<String> output = new CopyOnWriteArrayList<>();
    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    ServerConsole(Path dir, String... config) throws Exception {
        this.dir = dir;
        // The config is written before Main.load so that the mod reads it on load.
        if (config.length > 0) config(config);
        dispatcher = Main.load(dir);
    }

    void config(String... lines) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.write(dir.resolve("config/modupdates.properties"), List.of(lines));
    }

    CommandSourceStack source(int level) {
        return new CommandSourceStack(server, level, output::add);
    }

    String run(int level, String command) {
        // Records where this command's output begins, so only new lines are returned.
        int from = output.size();
        try {
            dispatcher.execute(command, source(level));
        } catch (CommandSyntaxException e) {
            // Parse errors are stored as output lines starting with "[syntax]", so tests can check
            // them like any other feedback.
            output.add("[syntax] " + e.getMessage());
        }
        return String.join("\n", output.subList(from, output.size()));
    }

    String run(String command) {
        // Level 4 is above the level 2 the commands require.
        return run(4, command);
    }

    List<String> complete(String partial) {
        return dispatcher.getCompletionSuggestions(partial, source(4));
    }

    /** Runs the server thread's tasks until a line holds the text and the operation has ended; returns all output. */
    String await(String text) throws Exception {
        // A deadline 30 seconds from now. The loop fails the test with the full output once it is
        // passed.
        long end = System.nanoTime() + 30_000_000_000L;
        List<String> status = new CopyOnWriteArrayList<>();
        // Keeps looping until the text is present and the latest status contains active=false.
        // Status goes to its own list so polling never adds to output.
        while (output.stream().noneMatch(line -> line.contains(text)) || !String.join("", status).contains("active=false")) {
            assertTrue(System.nanoTime() < end, "no '" + text + "' in " + output);
            server.runTask(10);
            status.clear();
            // Polls status at level 4 after each batch of tasks, so the check reflects what those
            // tasks finished.
            dispatcher.execute("modupdates update status", new CommandSourceStack(server, 4, status::add));
        }
        return String.join("\n", output);
    }

    String last(String regex) {
        // Searches all output joined by newlines and keeps group 1 of the last match, or null if
        // nothing matches.
        Matcher m = Pattern.compile(regex).matcher(String.join("\n", output));
        String found = null;
        while (m.find()) found = m.group(1);
        return found;
    }

    Path mods(Path jar) throws IOException {
        Files.createDirectories(dir.resolve("mods"));
        // Copies without a replace option, so installing a name that already exists in mods fails.
        return Files.copy(jar, dir.resolve("mods").resolve(jar.getFileName()));
    }

    /** A catalogue JAR of the project, published the given day of 2026, with the comment at the end of the ZIP. */
    static Path version(String project, String fileName, int day, String comment) throws IOException {
        Path file = CATALOGUE.resolve(project).resolve(fileName);
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write((project + "/" + fileName).getBytes(StandardCharsets.UTF_8));
            // The ZIP comment is stored at the end of the archive. It changes the file's bytes and
            // size but not the entry.
            zip.setComment(comment);
        }
        // The modification time carries the publish day. For example, day 10 lies ten days after
        // the base instant, so a higher day means a newer version.
        Files.setLastModifiedTime(file, FileTime.from(Instant.parse("2026-01-01T00:00:00Z").plusSeconds(86_400L * day)));
        return file;
    }

    static Path version(String project, String fileName, int day) throws IOException {
        return version(project, fileName, day, "");
    }
}
