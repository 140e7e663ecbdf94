/*
 * Writes each scan Report as a pair of files under modupdates/reports in the game directory: a
 * Markdown summary and a pretty-printed JSON document. write picks an unused timestamped stem,
 * renders both texts into temporary files in the same directory, moves them into place, and then
 * prunes older pairs according to the retention setting. markdown and json derive the per-file
 * classification from the Report with the same precedence. cell escapes free text before it goes
 * into Markdown. Only write, moveNew and prune touch the file system; markdown and json just build
 * strings and JSON trees.
 */
package dev.valnolix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

/** Writes human-readable and machine-readable reports without overwriting prior evidence. */
public final class ReportWriter {
  /**
   * Shared pretty-printing Gson instance, used only to serialize the JsonObject built by json.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * File-name timestamp fixed to UTC and the root locale, so names do not depend on the host's
   * zone or language. Its fixed-width fields make the lexical order of names match time order,
   * which prune relies on.
   */
  private static final DateTimeFormatter FILE_TIME =
      DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss").withLocale(Locale.ROOT).withZone(ZoneOffset.UTC);

  private ReportWriter() {}

  /**
   * Final paths of the two files produced by one write call.
   */
  public record Written(Path markdown, Path json) {}

  /**
   * Convenience overload that renders with fixed settings: Russian text and a retention count of
   * 0, so nothing is pruned.
   */
  public static Written write(Path gameDir, Report report) throws IOException {
    return write(
        gameDir,
        report,
        new Settings("", false, false, false, 2, 500L, 10000L, 25, 180, false, Settings.Language.RU_RU, 0));
  }

  /**
   * Synchronized so that two callers in this JVM cannot pick the same free stem before either has
   * created its files. Both texts are rendered and written to temporaries before any final name is
   * taken.
   */
  public static synchronized Written write(Path gameDir, Report report, Settings settings) throws IOException {
    Path output = gameDir.resolve("modupdates/reports");
    Files.createDirectories(output);
    String base = "report-" + FILE_TIME.format(report.time);
    String stem = base + "-000";
    // A stem counts as taken if either its .md or its .json exists. Example: if
    // report-<time>-000.md exists, collision 1 gives -001, then -002, until both names are free.
    for (int collision = 1; Files.exists(output.resolve(stem + ".md")) || Files.exists(output.resolve(stem + ".json"));
         collision++) {
      stem = base + "-" + String.format(Locale.ROOT, "%03d", collision);
    }
    Path markdown = output.resolve(stem + ".md");
    Path json = output.resolve(stem + ".json");
    // Temporaries sit in the output directory so the moves below are renames within one file
    // system and can be atomic.
    Path mdTemporary = Files.createTempFile(output, stem, ".md.tmp");
    Path jsonTemporary = Files.createTempFile(output, stem, ".json.tmp");
    // Records whether the Markdown already has its final name, so a failed JSON step can remove it
    // and leave no half pair.
    boolean mdMoved = false;
    try {
      Files.writeString(mdTemporary, markdown(report, settings), StandardCharsets.UTF_8);
      Files.writeString(jsonTemporary, GSON.toJson(json(report)), StandardCharsets.UTF_8);
      moveNew(mdTemporary, markdown);
      mdMoved = true;
      moveNew(jsonTemporary, json);
    } catch (IOException failure) {
      if (mdMoved) Files.deleteIfExists(markdown);
      Files.deleteIfExists(json);
      throw failure;
    } finally {
      Files.deleteIfExists(mdTemporary);
      Files.deleteIfExists(jsonTemporary);
    }
    // Runs only after a complete pair is in place, so the new report counts toward the retained
    // set.
    prune(output, settings.reportRetentionCount());
    return new Written(markdown, json);
  }

  /**
   * Builds the Markdown report in this order: a header with totals and provider health, an update
   * table, lists of unrecognized and unresolved files, a per-file status table and the warnings.
   * Russian text is used only for RU_RU; any other language gets English.
   */
  private static String markdown(Report report, Settings settings) {
    boolean ru = settings.language() == Settings.Language.RU_RU;
    StringBuilder md = new StringBuilder();
    md.append(ru ? "# Обновления модов — NeoForge 1.21.1\n\n" : "# Mod updates — NeoForge 1.21.1\n\n")
        .append(ru ? "Проверено: " : "Checked: ")
        .append(report.time)
        .append(" (UTC)\n\n")
        .append(ru ? "Файлов проверено: **" : "Files scanned: **")
        .append(report.scanned.size())
        .append(ru ? "**, файлов с обновлениями: **" : "**, files with updates: **")
        .append(report.filesWithUpdates())
        .append(ru ? "**, опознано без новой версии: **" : "**, matched without update: **")
        .append(report.matchedWithoutUpdateCount())
        .append(ru ? "**, не опознано: **" : "**, unmatched: **")
        .append(report.unknownCount())
        .append(ru ? "**, не удалось полностью проверить: **" : "**, unresolved: **")
        .append(report.unresolvedCount())
        .append("**.\n\n")
        .append(ru ? "Источники: Modrinth = " : "Providers: Modrinth = ")
        .append(report.modrinthSuccess ? "OK" : (ru ? "ОШИБКА" : "ERROR"))
        .append("; CurseForge = ")
        .append(!report.curseforgeEnabled ? (ru ? "ПРОПУЩЕН (нет ключа)" : "SKIPPED (no key)") : (report.curseforgeSuccess ? "OK" : (ru ? "ОШИБКА" : "ERROR")))
        .append(".\n\n");
    // When no file has an update, a note says that a provider error does not prove mods are
    // current, instead of printing an empty table.
    if (report.filesWithUpdates() == 0) {
      md.append(
          ru
              ? "**Подтверждённых обновлений не найдено.** Недоступный источник не доказывает отсутствие обновлений.\n\n"
              : "**No confirmed updates found.** An unavailable provider does not prove that no updates exist.\n\n");
    } else {
      md.append(ru
              ? "| ID | Путь | Modrinth | CurseForge |\n"
              : "| ID | Path | Modrinth | CurseForge |\n")
          .append("|---|---|---|---|\n");
      // Only files the Report marks as having an update get a row. The ID column comes from
      // UpdatePlan.stableId, so it matches the id field of the same file in the JSON.
      for (ModScanner.Jar jar : report.scanned) {
        if (!report.hasUpdate(jar)) continue;
        md.append('|')
            .append(UpdatePlan.stableId(jar.relative()))
            .append("|`")
            .append(cell(jar.relative()))
            .append("`|")
            .append(providerCell(report, jar, Report.Provider.MODRINTH))
            .append('|')
            .append(providerCell(report, jar, Report.Provider.CURSEFORGE))
            .append("|\n");
      }
      md.append('\n');
    }
    section(
        md,
        ru ? "Не опознаны по хешу доступными источниками" : "Not recognized by hash",
        report.scanned.stream().filter(report::isUnknown).map(ModScanner.Jar::relative).toList(),
        ru);
    section(
        md,
        ru ? "Не удалось полностью проверить" : "Could not be checked completely",
        report.scanned.stream().filter(report::isUnresolved).map(ModScanner.Jar::relative).toList(),
        ru);
    md.append(ru
            ? "\n## Статусы каждого файла и источника\n\n| Путь | Итог | Modrinth | CurseForge |\n"
            : "\n## Per-file and provider status\n\n| Path | Classification | Modrinth | CurseForge |\n")
        .append("|---|---|---|---|\n");
    for (ModScanner.Jar jar : report.scanned) {
      // Precedence: hasUpdate wins over isUnresolved, which wins over isUpToDate; anything else is
      // NOT_FOUND_BY_HASH. A file with an update is therefore listed as UPDATE_AVAILABLE even if
      // it is also unresolved. The JSON uses the same order.
      String classification =
          report.hasUpdate(jar)
              ? "UPDATE_AVAILABLE"
              : report.isUnresolved(jar)
                  ? "UNRESOLVED"
                  : report.isUpToDate(jar)
                      ? "UP_TO_DATE"
                      : "NOT_FOUND_BY_HASH";
      md.append("|`")
          .append(cell(jar.relative()))
          .append("`|")
          .append(classification)
          .append('|')
          .append(report.outcomes.get(jar.relative()).get(Report.Provider.MODRINTH).status())
          .append('|')
          .append(report.outcomes.get(jar.relative()).get(Report.Provider.CURSEFORGE).status())
          .append("|\n");
    }
    // Each warning passes through cell, so a line break or pipe in a message cannot split the list
    // item.
    md.append(ru ? "\n## Предупреждения\n\n" : "\n## Warnings\n\n");
    if (report.warnings.isEmpty()) md.append(ru ? "Нет.\n" : "None.\n");
    else report.warnings.forEach(warning -> md.append("- ").append(cell(warning)).append('\n'));
    md.append(
        ru
            ? "\nПроверка не обновляет JAR и не гарантирует совместимость зависимостей. Совпадения определяются только по точному хешу.\n"
            : "\nA scan does not update JARs or guarantee dependency compatibility. Matches use exact file hashes only.\n");
    return md.toString();
  }

  /**
   * Appends a level-two heading, then one bullet per path in inline code, or a None line when the
   * list is empty.
   */
  private static void section(StringBuilder md, String title, List<String> paths, boolean ru) {
    md.append("\n## ").append(title).append("\n\n");
    if (paths.isEmpty()) md.append(ru ? "Нет.\n" : "None.\n");
    else paths.forEach(path -> md.append("- `").append(cell(path)).append("`\n"));
  }

  /**
   * Builds the machine-readable report: scan totals, provider health, every update in sorted
   * order, and a per-file entry with each provider's outcome and optional download candidate. It
   * ends with the unmatched, unresolved and warning lists. Values are copied as given, without the
   * Markdown escaping.
   */
  private static JsonObject json(Report report) {
    JsonObject json = new JsonObject();
    json.addProperty("scanTime", report.time.toString());
    json.addProperty("timeZone", "UTC");
    json.addProperty("minecraft", "1.21.1");
    json.addProperty("loader", "neoforge");
    json.addProperty("scannedFiles", report.scanned.size());
    json.addProperty("filesWithUpdates", report.filesWithUpdates());
    json.addProperty("unmatchedFiles", report.unmatchedCount());
    json.addProperty("unresolvedFiles", report.unresolvedCount());
    json.addProperty("matchedWithoutUpdate", report.matchedWithoutUpdateCount());
    // Counts the entries UpdatePlan reports as actionable for this same Report.
    json.addProperty("actionableFiles", UpdatePlan.from(report).actionable().size());
    json.addProperty("modrinthOk", report.modrinthSuccess);
    json.addProperty("curseforgeEnabled", report.curseforgeEnabled);
    json.addProperty("curseforgeOk", report.curseforgeSuccess);
    // Sorting by mod, then path, then service makes the order of the updates array independent of
    // the order in which the Report collected them.
    List<Report.Update> sorted =
        report.updates.stream()
            .sorted(
                Comparator.comparing(Report.Update::mod)
                    .thenComparing(Report.Update::path)
                    .thenComparing(Report.Update::service))
            .toList();
    JsonArray updates = new JsonArray();
    for (Report.Update u : sorted) {
      JsonObject item = new JsonObject();
      item.addProperty("source", u.service());
      item.addProperty("mod", u.mod());
      item.addProperty("installed", u.installed());
      item.addProperty("available", u.available());
      item.addProperty("url", u.url());
      item.addProperty("path", u.path());
      item.addProperty("releasedAt", u.releaseDate());
      updates.add(item);
    }
    json.add("updates", updates);
    JsonArray files = new JsonArray();
    for (ModScanner.Jar jar : report.scanned) {
      JsonObject file = new JsonObject();
      file.addProperty("id", UpdatePlan.stableId(jar.relative()));
      file.addProperty("path", jar.relative());
      file.addProperty("sha1", jar.sha1());
      file.addProperty(
          "classification",
          report.hasUpdate(jar)
              ? "UPDATE_AVAILABLE"
              : report.isUnresolved(jar)
                  ? "UNRESOLVED"
                  : report.isUpToDate(jar) ? "UP_TO_DATE" : "NOT_FOUND_BY_HASH");
      JsonObject providers = new JsonObject();
      // Provider keys are the enum names in lower case, for example modrinth and curseforge.
      report.outcomes
          .get(jar.relative())
          .forEach(
              (provider, outcome) -> {
                JsonObject value = new JsonObject();
                value.addProperty("status", outcome.status().name());
                value.addProperty("code", outcome.code());
                value.addProperty("installed", outcome.installed());
                value.addProperty("available", outcome.available());
                value.addProperty("url", outcome.url());
                // When this lookup yields null, no candidate object is written for that provider.
                Report.Download download = report.downloads.get(jar.relative()).get(provider);
                if (download != null) {
                  JsonObject candidate = new JsonObject();
                  candidate.addProperty("projectId", download.projectId());
                  candidate.addProperty("fileId", download.fileId());
                  candidate.addProperty("fileName", download.fileName());
                  candidate.addProperty("downloadUrl", download.downloadUrl());
                  candidate.addProperty("size", download.size());
                  candidate.addProperty("hashAlgorithm", download.hashAlgorithm());
                  candidate.addProperty("hash", download.hash());
                  candidate.addProperty("version", download.version());
                  candidate.addProperty("releasedAt", download.releasedAt());
                  candidate.addProperty("pageUrl", download.pageUrl());
                  candidate.addProperty("actionable", download.actionable());
                  value.add("candidate", candidate);
                }
                providers.add(provider.name().toLowerCase(Locale.ROOT), value);
              });
      file.add("providers", providers);
      files.add(file);
    }
    json.add("files", files);
    JsonArray unmatched = new JsonArray();
    report.scanned.stream().filter(report::isUnknown).map(ModScanner.Jar::relative).forEach(unmatched::add);
    json.add("unmatched", unmatched);
    JsonArray unresolved = new JsonArray();
    report.scanned.stream().filter(report::isUnresolved).map(ModScanner.Jar::relative).forEach(unresolved::add);
    json.add("unresolved", unresolved);
    JsonArray warnings = new JsonArray();
    report.warnings.forEach(warnings::add);
    json.add("warnings", warnings);
    return json;
  }

  /**
   * Tries an atomic rename first and falls back to a plain move only if the file system rejects
   * atomic moves. The fallback passes no REPLACE_EXISTING, so it throws rather than overwriting an
   * existing report.
   */
  private static void moveNew(Path temporary, Path target) throws IOException {
    try {
      Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(temporary, target);
    }
  }

  /**
   * Keeps the newest keep Markdown reports. Sorting by reversed file name lists the newest first,
   * because the names embed a fixed-width UTC time and counter. A count of zero or less disables
   * pruning. Example: with keep 3 and five pairs, the two oldest pairs are deleted.
   */
  private static void prune(Path directory, int keep) throws IOException {
    if (keep <= 0) return;
    List<Path> markdown;
    try (Stream<Path> paths = Files.list(directory)) {
      markdown =
          paths
              .filter(path -> path.getFileName().toString().matches("report-.*\\.md"))
              .sorted(Comparator.comparing(Path::getFileName).reversed())
              .toList();
    }
    for (Path old : markdown.stream().skip(keep).toList()) {
      String name = old.getFileName().toString();
      Path json = old.resolveSibling(name.substring(0, name.length() - 3) + ".json");
      // A Markdown file without its JSON sibling is left in place, so only complete pairs are ever
      // deleted.
      if (!Files.exists(json)) continue;
      // Both files are first renamed to unique names. If the JSON rename fails, the Markdown is
      // renamed back, so a pair is either intact or fully set aside before any delete.
      String suffix = ".prune-" + UUID.randomUUID();
      Path oldTemporary = old.resolveSibling(old.getFileName() + suffix);
      Path jsonTemporary = json.resolveSibling(json.getFileName() + suffix);
      Files.move(old, oldTemporary);
      try {
        Files.move(json, jsonTemporary);
      } catch (IOException failure) {
        Files.move(oldTemporary, old);
        throw failure;
      }
      Files.deleteIfExists(oldTemporary);
      Files.deleteIfExists(jsonTemporary);
    }
  }

  /**
   * Makes text safe inside a Markdown table cell or inline code. Pipes and closing brackets are
   * escaped, line breaks become spaces, backticks become apostrophes, and null becomes empty.
   * Example: a|b`c becomes a\|b'c.
   */
  private static String cell(String value) {
    return (value == null ? "" : value)
        .replace("|", "\\|")
        .replace("\r", " ")
        .replace("\n", " ")
        .replace("`", "'")
        .replace("]", "\\]");
  }

  private static String providerCell(Report report, ModScanner.Jar jar, Report.Provider provider) {
    Report.Outcome outcome = report.outcomes.get(jar.relative()).get(provider);
    if (outcome.status() != Report.Status.UPDATE_AVAILABLE) return outcome.status().name();
    String label = cell(outcome.available());
    return outcome.url().startsWith("https://") ? "[" + label + "](" + outcome.url() + ")" : label;
  }
}
