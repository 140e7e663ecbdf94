/*
 * Writes the same empty report three times with settings that keep two reports. Only the JSON and
 * Markdown pair from the second and third writes, numbered 001 and 002, may remain; the pair from
 * the first write, 000, must be removed.
 */
package dev.valnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportWriterTest {
    @Test
    void retentionKeepsOnlyTheNewestReports(@TempDir Path dir) throws Exception {
        Settings settings = new Settings("", false, false, false, 2, 500L, 10000L, 25, 180, false, Settings.Language.EN_US, 2);
        Report report = new Report();
        for (int i = 0; i < 3; i++) ReportWriter.write(dir, report, settings);
        try (Stream<Path> files = Files.list(dir.resolve("modupdates/reports"))) {
            // Keeps only the text after the last hyphen, which is the sequence number and
            // extension.
            assertEquals(List.of("001.json", "001.md", "002.json", "002.md"),
                    files.map(p -> p.getFileName().toString().replaceAll(".*-", "")).sorted().toList());
        }
    }
}
