/*
 * Reads modupdates.properties from a config directory into an immutable Settings record, first
 * creating the file or adding any missing keys with their defaults. load merges file values with
 * the defaults, lets an environment variable override the CurseForge key, and checks numeric
 * values against fixed ranges. LoadResult reports whether the file was created, where the key came
 * from and whether the language fell back. The shorter constructors use the same numeric defaults
 * as the properties file, with English text and auto modpack off.
 */
package dev.valnolix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Function;

/** Loads the mod's editable properties. */
public record Settings(
    String curseforgeKey,
    boolean includeBeta,
    boolean includeAlpha,
    boolean scanLegacyHostMidpack,
    int maxRetries,
    long retryBaseDelayMillis,
    long retryMaxDelayMillis,
    int requestTimeoutSeconds,
    int checkBudgetSeconds,
    boolean enableAutoModpack,
    Language language,
    int reportRetentionCount) {
  /**
   * Supported report languages; configValue is the spelling used in the properties file and in
   * toString.
   */
  public enum Language {
    EN_US("en_us"),
    RU_RU("ru_ru");
    private final String configValue;

    Language(String configValue) {
      this.configValue = configValue;
    }

    public String configValue() {
      return configValue;
    }
  }

  public static final String FILE_NAME = "modupdates.properties";

  /**
   * These defaults match defaults(): two retries, 500 to 10000 ms delays, a 25 s timeout, a 180 s
   * budget and a retention of 0.
   */
  public Settings(String key, boolean beta, boolean alpha, boolean legacy) {
    this(key, beta, alpha, legacy, 2, 500L, 10000L, 25, 180, false, Language.EN_US, 0);
  }

  public Settings(String key, boolean beta, boolean alpha, boolean legacy, int retries, long baseDelay, long maxDelay,
      int timeout, int budget) {
    this(key, beta, alpha, legacy, retries, baseDelay, maxDelay, timeout, budget, false, Language.EN_US, 0);
  }

  /**
   * created is true when the file did not exist. environmentKey is true when the key came from
   * MODUPDATES_CURSEFORGE_API_KEY. languageFallback is true when the language value was not a
   * supported one.
   */
  public record LoadResult(
      Settings settings, Path path, boolean created, boolean environmentKey, boolean languageFallback) {}

  public static LoadResult load(Path configDirectory) throws IOException {
    // Reads the real process environment; the package-private overload accepts any lookup function
    // in place of System.getenv.
    return load(configDirectory, System::getenv);
  }

  static LoadResult load(Path configDirectory, Function<String, String> environment) throws IOException {
    Path file = configDirectory.toAbsolutePath().normalize().resolve(FILE_NAME);
    Files.createDirectories(file.getParent());
    // Checked before reading, so a new file skips loading and is written out with every default.
    boolean created = Files.notExists(file);
    Properties defaults = defaults();
    Properties props = new Properties();
    if (!created) {
      try (InputStream in = Files.newInputStream(file)) {
        props.load(in);
      }
    }
    boolean migrated = false;
    // Any key missing from the file is added with its default and marks the file for rewriting.
    // Existing values are kept as written, even invalid ones.
    for (String property : defaults.stringPropertyNames()) {
      if (!props.containsKey(property)) {
        props.setProperty(property, defaults.getProperty(property));
        migrated = true;
      }
    }
    // Properties.store rewrites the whole file, so comments and key order from a hand-edited file
    // are lost whenever a key had to be added.
    if (created || migrated) {
      try (OutputStream out = Files.newOutputStream(file)) {
        props.store(out, "ServerModUpdater 1.2.0; keep CurseForge API keys private");
      }
    }
    // A non-blank environment value wins over the file's curseforgeApiKey; a blank or unset
    // variable falls back to the file.
    String env = trim(environment.apply("MODUPDATES_CURSEFORGE_API_KEY"));
    boolean environmentKey = !env.isBlank();
    String key = environmentKey ? env : trim(props.getProperty("curseforgeApiKey"));
    // The value is trimmed and compared case-insensitively, so RU_RU and " ru_ru " both select
    // Russian. Any other value, blank included, gives English with languageFallback true.
    String requestedLanguage = trim(props.getProperty("language")).toLowerCase(Locale.ROOT);
    Language language =
        switch (requestedLanguage) {
          case "ru_ru" -> Language.RU_RU;
          case "en_us" -> Language.EN_US;
          default -> Language.EN_US;
        };
    boolean languageFallback = !requestedLanguage.equals("en_us") && !requestedLanguage.equals("ru_ru");
    // Each numeric value must parse and fall within its range, or load fails. Example:
    // maxRetries=7 is outside 0..5 and throws an IOException naming maxRetries.
    Settings settings =
        new Settings(
            key,
            bool(props, "includeBeta"),
            bool(props, "includeAlpha"),
            bool(props, "scanLegacyHostMidpack"),
            integer(props, "maxRetries", 0, 5),
            number(props, "retryBaseDelayMillis", 100, 10000),
            number(props, "retryMaxDelayMillis", 100, 60000),
            integer(props, "requestTimeoutSeconds", 5, 60),
            integer(props, "checkBudgetSeconds", 30, 900),
            bool(props, "enableAutoModpack"),
            language,
            integer(props, "reportRetentionCount", 0, 10000));
    return new LoadResult(settings, file, created, environmentKey, languageFallback);
  }

  /**
   * The key counts as configured only when it contains non-whitespace characters.
   */
  public boolean curseforgeEnabled() {
    return !curseforgeKey.isBlank();
  }

  /**
   * Masks the API key so that logging a Settings never prints it.
   */
  @Override
  public String toString() {
    return "Settings[curseforgeKey="
        + (curseforgeEnabled() ? "<configured>" : "<empty>")
        + ", includeBeta="
        + includeBeta
        + ", includeAlpha="
        + includeAlpha
        + ", enableAutoModpack="
        + enableAutoModpack
        + ", scanLegacyHostMidpack="
        + scanLegacyHostMidpack
        + ", language="
        + language.configValue()
        + ", reportRetentionCount="
        + reportRetentionCount
        + ", maxRetries="
        + maxRetries
        + ", retryBaseDelayMillis="
        + retryBaseDelayMillis
        + ", retryMaxDelayMillis="
        + retryMaxDelayMillis
        + ", requestTimeoutSeconds="
        + requestTimeoutSeconds
        + ", checkBudgetSeconds="
        + checkBudgetSeconds
        + "]";
  }

  private static Properties defaults() {
    Properties p = new Properties();
    p.setProperty("curseforgeApiKey", "");
    p.setProperty("includeBeta", "false");
    p.setProperty("includeAlpha", "false");
    p.setProperty("enableAutoModpack", "false");
    p.setProperty("scanLegacyHostMidpack", "true");
    p.setProperty("language", "en_us");
    p.setProperty("reportRetentionCount", "0");
    p.setProperty("maxRetries", "2");
    p.setProperty("retryBaseDelayMillis", "500");
    p.setProperty("retryMaxDelayMillis", "10000");
    p.setProperty("requestTimeoutSeconds", "25");
    p.setProperty("checkBudgetSeconds", "180");
    return p;
  }

  /**
   * Only text equal to true, ignoring case, gives true; a missing value or any other text gives
   * false.
   */
  private static boolean bool(Properties p, String key) {
    return Boolean.parseBoolean(trim(p.getProperty(key)));
  }

  /**
   * The cast cannot lose data because every range passed here fits in an int.
   */
  private static int integer(Properties p, String key, int min, int max) throws IOException {
    return (int) number(p, key, min, max);
  }

  /**
   * A null value, non-numeric text and an out-of-range number all end in the same IOException,
   * which names the key but not the bad value.
   */
  private static long number(Properties p, String key, long min, long max) throws IOException {
    try {
      long value = Long.parseLong(p.getProperty(key).trim());
      if (value < min || value > max) throw new NumberFormatException();
      return value;
    } catch (RuntimeException e) {
      throw new IOException("Invalid setting value: " + key);
    }
  }

  private static String trim(String value) {
    return value == null ? "" : value.trim();
  }
}
