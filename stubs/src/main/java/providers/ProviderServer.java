package providers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.MurmurHash2;

/**
 * Stands in for the Modrinth v2 and CurseForge v1 APIs and their download hosts (cdn.modrinth.com,
 * edge.forgecdn.net): one HTTPS server on 127.0.0.1:443 answering from a catalogue folder
 * CATALOGUE/&lt;project&gt;/&lt;version&gt;.jar, every NeoForge 1.21.1 version, hashed anew on each request.
 */
public final class ProviderServer {
    public static final String PASSWORD = "changeit";
    private static final String[] HOSTS = { "api.modrinth.com", "cdn.modrinth.com", "api.curseforge.com", "edge.forgecdn.net" };
    private static final Gson GSON = new Gson();

    private final Path catalogue;
    private final String apiKey;

    /** One catalogue JAR as both services describe it, hashed once when read. */
    private record Version(String project, String fileName, byte[] bytes, Instant date, String type,
            String sha1, String sha512, long fingerprint) {
        static Version read(Path jar) throws IOException {
            byte[] bytes = Files.readAllBytes(jar);
            String name = jar.getFileName().toString(), lower = name.toLowerCase(Locale.ROOT);
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            for (byte b : bytes) if (b != 9 && b != 10 && b != 13 && b != 32) kept.write(b);
            // On Modrinth and CurseForge a version's type is set by its uploader; here it follows
            // the file name, with alpha checked before beta and anything else counted as a
            // release.
            return new Version(jar.getParent().getFileName().toString(), name, bytes, Files.getLastModifiedTime(jar).toInstant(),
                    lower.contains("alpha") ? "alpha" : lower.contains("beta") ? "beta" : "release",
                    digest("SHA-1", bytes), digest("SHA-512", bytes),
                    Integer.toUnsignedLong(MurmurHash2.hash32(kept.toByteArray(), kept.size(), 1)));
        }

        String number() {
            return fileName.substring(0, fileName.length() - 4);
        }

        /**
         * Modrinth IDs are random base62 strings; this is the first eight hex digits of a SHA-256
         * of the folder name, so it stays fixed only while the folder keeps its name.
         */
        String projectId() {
            return hex(project).substring(0, 8);
        }

        String versionId() {
            return hex(project + "/" + fileName).substring(0, 8);
        }

        /**
         * CurseForge assigns its own numeric IDs; this one is the first seven hex digits of a
         * SHA-256 plus one, so it lies between 1 and 268435456.
         */
        long modId() {
            return numericId(project);
        }

        long fileId() {
            return numericId(project + "/" + fileName);
        }

        int releaseType() {
            return type.equals("release") ? 1 : type.equals("beta") ? 2 : 3;
        }
    }

    private ProviderServer(Path catalogue, String apiKey) {
        this.catalogue = catalogue;
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ProviderServer CATALOGUE KEYSTORE [CURSEFORGE_KEY]");
            System.exit(2);
        }
        start(Path.of(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : "");
        System.out.println("Providers ready on https://127.0.0.1:443 for " + String.join(", ", HOSTS) + "; catalogue " + Path.of(args[0]).toAbsolutePath());
    }

    /** Makes the self-signed certificate where it is missing and serves the catalogue until the returned server stops. */
    public static HttpsServer start(Path catalogue, Path keystore, String apiKey) throws Exception {
        if (Files.notExists(keystore)) {
            Files.createDirectories(keystore.toAbsolutePath().getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", "providers", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOSTS[0], "-ext", "SAN=dns:" + String.join(",dns:", HOSTS)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ProviderServer providers = new ProviderServer(catalogue, apiKey);
        server.createContext("/", providers::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<Version> versions = versions();
            String[] part = path.split("/");
            if (host.equals("api.curseforge.com") && !apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                send(exchange, 403, error("Forbidden"));
            } else if (host.equals("api.modrinth.com") && path.equals("/v2/version_files")) {
                send(exchange, 200, modrinthFiles(JsonParser.parseString(body).getAsJsonObject(), versions, false));
            } else if (host.equals("api.modrinth.com") && path.equals("/v2/version_files/update")) {
                send(exchange, 200, modrinthFiles(JsonParser.parseString(body).getAsJsonObject(), versions, true));
            } else if (host.equals("api.modrinth.com") && path.startsWith("/v2/project/") && part.length == 4) {
                // Only the project ID matches here, where Modrinth's project route also accepts a
                // slug.
                Optional<Version> project = versions.stream().filter(v -> v.projectId().equals(part[3])).findFirst();
                send(exchange, project.isPresent() ? 200 : 404, project.map(this::modrinthProject).orElse(error("not_found")));
            } else if (host.equals("cdn.modrinth.com") && part.length == 6 && part[1].equals("data")) {
                download(exchange, versions.stream().filter(v -> v.projectId().equals(part[2]) && v.versionId().equals(part[4])));
            } else if (host.equals("api.curseforge.com") && path.equals("/v1/games/432")) {
                // CurseForge's game object has more fields, such as slug and status; only the ID
                // and name are sent.
                JsonObject game = new JsonObject();
                game.addProperty("id", 432);
                game.addProperty("name", "Minecraft");
                send(exchange, 200, data(game));
            } else if (host.equals("api.curseforge.com") && path.equals("/v1/fingerprints/432")) {
                send(exchange, 200, data(fingerprints(JsonParser.parseString(body).getAsJsonObject(), versions)));
            } else if (host.equals("api.curseforge.com") && part.length == 4 && part[2].equals("mods")) {
                Optional<Version> project = versions.stream().filter(v -> Long.toString(v.modId()).equals(part[3])).findFirst();
                send(exchange, project.isPresent() ? 200 : 404, project.map(v -> data(curseforgeMod(v))).orElse(error("Not Found")));
            } else if (host.equals("api.curseforge.com") && part.length == 5 && part[2].equals("mods") && part[4].equals("files")) {
                send(exchange, 200, curseforgeFiles(part[3], query, versions));
            } else if (host.equals("edge.forgecdn.net") && part.length == 5 && part[1].equals("files")) {
                download(exchange, versions.stream().filter(v -> v.fileId() == Long.parseLong(part[2]) * 1000 + Long.parseLong(part[3])));
            } else {
                send(exchange, 404, error("Not Found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(e.toString()));
        }
    }

    private JsonObject modrinthFiles(JsonObject request, List<Version> versions, boolean latest) {
        String algorithm = request.has("algorithm") ? request.get("algorithm").getAsString() : "sha1";
        List<String> loaders = strings(request, "loaders"), games = strings(request, "game_versions"), types = strings(request, "version_types");
        JsonObject result = new JsonObject();
        for (JsonElement hash : request.getAsJsonArray("hashes")) {
            Optional<Version> installed = versions.stream()
                    .filter(v -> (algorithm.equals("sha512") ? v.sha512() : v.sha1()).equalsIgnoreCase(hash.getAsString())).findFirst();
            if (installed.isEmpty()) continue;
            Optional<Version> answer = !latest ? installed : versions.stream()
                    .filter(v -> v.project().equals(installed.get().project()))
                    .filter(v -> (loaders == null || loaders.contains("neoforge")) && (games == null || games.contains("1.21.1"))
                            && (types == null || types.contains(v.type())))
                    .max(Comparator.comparing(Version::date));
            answer.ifPresent(v -> result.add(hash.getAsString(), modrinthVersion(v)));
        }
        return result;
    }

    private JsonObject modrinthVersion(Version v) {
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha1", v.sha1());
        hashes.addProperty("sha512", v.sha512());
        JsonObject file = new JsonObject();
        file.add("hashes", hashes);
        file.addProperty("url", "https://cdn.modrinth.com/data/" + v.projectId() + "/versions/" + v.versionId() + "/" + encode(v.fileName()));
        file.addProperty("filename", v.fileName());
        file.addProperty("primary", true);
        file.addProperty("size", v.bytes().length);
        JsonArray files = new JsonArray();
        files.add(file);
        JsonObject version = new JsonObject();
        version.addProperty("id", v.versionId());
        version.addProperty("project_id", v.projectId());
        version.addProperty("name", v.number());
        version.addProperty("version_number", v.number());
        version.addProperty("version_type", v.type());
        version.addProperty("date_published", v.date().toString());
        version.add("loaders", array(List.of("neoforge")));
        version.add("game_versions", array(List.of("1.21.1")));
        version.add("files", files);
        return version;
    }

    private JsonObject modrinthProject(Version v) {
        JsonObject project = new JsonObject();
        project.addProperty("id", v.projectId());
        project.addProperty("slug", slug(v.project()));
        project.addProperty("title", v.project());
        return project;
    }

    private JsonObject fingerprints(JsonObject request, List<Version> versions) {
        JsonArray matches = new JsonArray();
        for (JsonElement fingerprint : request.getAsJsonArray("fingerprints")) {
            versions.stream().filter(v -> v.fingerprint() == fingerprint.getAsLong()).findFirst().ifPresent(v -> {
                JsonObject match = new JsonObject();
                match.addProperty("id", v.modId());
                match.add("file", curseforgeFile(v));
                matches.add(match);
            });
        }
        JsonObject result = new JsonObject();
        // Only exact matches are returned, each without the latestFiles list that CurseForge
        // includes, and the partial and unmatched fingerprint lists of the real response are
        // absent.
        result.add("exactMatches", matches);
        return result;
    }

    private JsonObject curseforgeMod(Version v) {
        JsonObject links = new JsonObject();
        links.addProperty("websiteUrl", "https://www.curseforge.com/minecraft/mc-mods/" + slug(v.project()));
        JsonObject mod = new JsonObject();
        mod.addProperty("id", v.modId());
        mod.addProperty("name", v.project());
        mod.add("links", links);
        return mod;
    }

    private JsonObject curseforgeFiles(String modId, Map<String, String> query, List<Version> versions) {
        int index = Integer.parseInt(query.getOrDefault("index", "0"));
        int pageSize = Math.min(50, Integer.parseInt(query.getOrDefault("pageSize", "50")));
        // A gameVersion other than 1.21.1 or a modLoaderType other than 6, NeoForge in
        // CurseForge's numbering, empties the list, since every catalogue file is treated as
        // NeoForge 1.21.1.
        List<Version> files = versions.stream().filter(v -> Long.toString(v.modId()).equals(modId))
                .filter(v -> query.getOrDefault("gameVersion", "1.21.1").equals("1.21.1")
                        && query.getOrDefault("modLoaderType", "6").equals("6"))
                .sorted(Comparator.comparing(Version::date).reversed()).toList();
        List<Version> page = files.subList(Math.min(index, files.size()), Math.min(index + pageSize, files.size()));
        JsonArray data = new JsonArray();
        page.forEach(v -> data.add(curseforgeFile(v)));
        JsonObject pagination = new JsonObject();
        pagination.addProperty("index", index);
        pagination.addProperty("pageSize", pageSize);
        pagination.addProperty("resultCount", page.size());
        pagination.addProperty("totalCount", files.size());
        JsonObject result = new JsonObject();
        result.add("data", data);
        result.add("pagination", pagination);
        return result;
    }

    private JsonObject curseforgeFile(Version v) {
        JsonObject sha1 = new JsonObject();
        sha1.addProperty("value", v.sha1());
        // Only a SHA-1 entry (algo 1) is listed, where CurseForge files also carry an MD5 entry
        // (algo 2).
        sha1.addProperty("algo", 1);
        JsonArray hashes = new JsonArray();
        hashes.add(sha1);
        JsonObject file = new JsonObject();
        file.addProperty("id", v.fileId());
        file.addProperty("gameId", 432);
        file.addProperty("modId", v.modId());
        file.addProperty("isAvailable", true);
        file.addProperty("displayName", v.number());
        file.addProperty("fileName", v.fileName());
        file.addProperty("releaseType", v.releaseType());
        file.add("hashes", hashes);
        file.addProperty("fileDate", v.date().toString());
        file.addProperty("fileLength", v.bytes().length);
        file.addProperty("downloadUrl", "https://edge.forgecdn.net/files/" + v.fileId() / 1000 + "/" + v.fileId() % 1000 + "/" + encode(v.fileName()));
        file.add("gameVersions", array(List.of("1.21.1", "NeoForge")));
        file.addProperty("fileFingerprint", v.fingerprint());
        file.addProperty("isServerPack", false);
        return file;
    }

    private List<Version> versions() throws IOException {
        List<Version> versions = new ArrayList<>();
        try (Stream<Path> projects = Files.list(catalogue)) {
            for (Path project : projects.filter(Files::isDirectory).sorted().toList()) {
                try (Stream<Path> jars = Files.list(project)) {
                    for (Path jar : jars.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList()) {
                        versions.add(Version.read(jar));
                    }
                }
            }
        }
        return versions;
    }

    private static void download(HttpExchange exchange, Stream<Version> matches) throws IOException {
        Optional<Version> version = matches.findFirst();
        if (version.isEmpty()) {
            send(exchange, 404, error("Not Found"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
        exchange.sendResponseHeaders(200, version.get().bytes().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(version.get().bytes());
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject data(JsonElement value) {
        JsonObject result = new JsonObject();
        result.add("data", value);
        return result;
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error", message);
        return result;
    }

    private static List<String> strings(JsonObject object, String key) {
        if (!object.has(key)) return null;
        List<String> values = new ArrayList<>();
        object.getAsJsonArray(key).forEach(value -> values.add(value.getAsString()));
        return values;
    }

    private static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String slug(String project) {
        return project.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    private static String hex(String text) {
        return digest("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    private static long numericId(String text) {
        return Long.parseLong(hex(text).substring(0, 7), 16) + 1;
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
