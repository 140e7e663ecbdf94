/*
 * Turns a Report into a fixed plan: from hashes each scanned jar's relative path into an ID,
 * attaches that path's downloads, and the constructor indexes items by ID for find. The plan also
 * holds at most one confirmation token. issueConfirmation replaces it, and consumeConfirmation
 * clears it on every call, so each token must be issued first and works at most once.
 */
package dev.valnolix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Immutable list of exact jar files and download candidates, each identified by a stable ID.
 */
public final class UpdatePlan {
    public record Item(String id, ModScanner.Jar installed, Map<Report.Provider, Report.Download> providers) {
        public boolean actionable() {
            return providers.values().stream().anyMatch(Report.Download::actionable);
        }

        public Optional<Report.Download> provider(Report.Provider provider) {
            return Optional.ofNullable(providers.get(provider)).filter(Report.Download::actionable);
        }
    }

    public record Confirmation(String token, Instant expiresAt) {
        /**
         * The comparison runs in constant time and ignores case: the stored token is already
         * uppercase, so uppercasing supplied lets a lowercase entry match. Expiry is exclusive, so
         * a check at exactly expiresAt fails.
         */
        boolean valid(String supplied, Instant now) {
            return supplied != null
                    && MessageDigest.isEqual(token.getBytes(StandardCharsets.US_ASCII), supplied.toUpperCase(Locale.ROOT)
                    .getBytes(StandardCharsets.US_ASCII))
                    && now.isBefore(expiresAt);
        }
    }

    private final Instant scanTime;
    private final List<Item> items;
    private final Map<String, Item> byId;
    private volatile Confirmation confirmation;

    private UpdatePlan(Instant scanTime, List<Item> items) {
        this.scanTime = scanTime;
        this.items = List.copyOf(items);
        LinkedHashMap<String, Item> indexed = new LinkedHashMap<>();
        // If two items share an ID, the later one wins in byId while items keeps both.
        items.forEach(item -> indexed.put(item.id(), item));
        this.byId = Map.copyOf(indexed);
    }

    public static UpdatePlan from(Report report) {
        List<Item> items = new ArrayList<>();
        for (ModScanner.Jar jar : report.scanned) {
            String id = stableId(jar.relative());
            // Jars with no download entry get an empty map, so Item.actionable returns false for
            // them.
            Map<Report.Provider, Report.Download> providers = report.downloads.containsKey(jar.relative())
                    ? Map.copyOf(report.downloads.get(jar.relative())) : Map.of();
            items.add(new Item(id, jar, providers));
        }
        return new UpdatePlan(report.time, items);
    }

    public Instant scanTime() { return scanTime; }

    public List<Item> items() { return items; }

    public List<Item> actionable() {
        return items.stream().filter(Item::actionable).toList();
    }

    public Optional<Item> find(String id) {
        // Null becomes the empty string, which matches nothing because every ID starts with MU-.
        // Uppercasing matches the uppercase output of stableId.
        return Optional.ofNullable(byId.get(id == null ? "" : id.toUpperCase(Locale.ROOT)));
    }

    public synchronized Confirmation issueConfirmation(Instant now) {
        // Five random bytes give a ten-character uppercase hex token, which replaces any earlier
        // one.
        byte[] bytes = new byte[5];
        new SecureRandom().nextBytes(bytes);
        confirmation = new Confirmation(HexFormat.of().formatHex(bytes).toUpperCase(Locale.ROOT),
                now.plus(Duration.ofMinutes(5)));
        return confirmation;
    }

    public synchronized boolean consumeConfirmation(String token, Instant now) {
        Confirmation current = confirmation;
        // The token is cleared before the check, so a wrong or expired attempt also discards it
        // and a new one must be issued.
        confirmation = null;
        return current != null && current.valid(token, now);
    }

    public synchronized Optional<Confirmation> confirmation() {
        return Optional.ofNullable(confirmation);
    }

    static String stableId(String relativePath) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(relativePath.replace('\\', '/').getBytes(StandardCharsets.UTF_8));
            return "MU-" + HexFormat.of().formatHex(digest, 0, 6).toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}
