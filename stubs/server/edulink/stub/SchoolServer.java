// Stand-in for the school server (ServerConfig.baseUrl() + /api/v1/...): a local HTTPS server whose
// state lives in memory, seeded from seed.json beside this class.
package edulink.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SchoolServer {
    public static final String PREFIX = "/EduLink";
    public static final String STOREPASS = "edulink-stub";
    public static final Object SENT = new Object();
    static final int MAX_ATTEMPTS = 5;
    static final long LOCK_MS = 15 * 60_000L;

    public interface Handler { Object handle(Req r) throws Exception; }
    record Route(String method, Pattern path, Handler h) {}
    record Tok(JsonObject user, Instant expires) {}

    /** Error reply: {ok:false, error:code} with this HTTP status. */
    public static final class Fail extends RuntimeException {
        public final int status;
        public final String code;
        public Fail(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    public final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Seed data, changed in place by requests. */
    public final JsonObject data;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Tok> tokens = new HashMap<>();
    private final Map<String, long[]> attempts = new HashMap<>();
    private final List<JsonObject> devices = new ArrayList<>();
    /** File bytes of materials by material id. */
    public final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<String, List<JsonObject>> logs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] logo;
    private final String logoPath;
    private HttpsServer http;
    private ExecutorService pool;

    private SchoolServer() throws Exception {
        data = JsonParser.parseString(new String(resource("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject school = school();
        if (school.has("logo") && !school.get("logo").isJsonNull()) {
            logo = resource(school.get("logo").getAsString());
            CRC32 crc = new CRC32();
            crc.update(logo);
            logoPath = "logo.php?s=" + school.get("id").getAsInt() + "&v=" + Long.toHexString(crc.getValue());
        } else {
            logo = null;
            logoPath = null;
        }
        routes();
        Learning.register(this);
        Posting.register(this);
        Attendance.register(this);
        Grades.register(this);
        Notifications.register(this);
    }

    public static SchoolServer start(int port) throws Exception {
        SchoolServer s = new SchoolServer();
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore())) { ks.load(in, STOREPASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, STOREPASS.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        s.http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.http.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public String baseUrl() { return "https://localhost:" + http.getAddress().getPort() + PREFIX; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    /** Self-signed localhost certificate, made with keytool when the file is missing. */
    public static synchronized File keystore() throws Exception {
        File f = new File(System.getProperty("stub.keystore", "target/stub-tls.p12")).getAbsoluteFile();
        if (f.exists()) return f;
        f.getParentFile().mkdirs();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", f.getPath(), "-storepass", STOREPASS, "-keypass", STOREPASS)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed for " + f);
        return f;
    }

    /** A data file from the class path beside this class, else from stub.dir. */
    static byte[] resource(String name) throws IOException {
        try (InputStream in = SchoolServer.class.getResourceAsStream(name)) {
            if (in != null) return in.readAllBytes();
        }
        return Files.readAllBytes(Paths.get(System.getProperty("stub.dir", "stubs/server/edulink/stub"), name));
    }

    // ---- routing ----

    /** Adds a route; path is a regex for the part after the base URL, e.g. "api/v1/classes/(\\d+)". */
    public synchronized void route(String method, String path, Handler h) {
        routes.add(new Route(method, Pattern.compile(path), h));
    }

    public void api(String method, String path, Handler h) { route(method, "api/v1/" + path, h); }

    /** One request: its path match, query, JSON body (empty object if none) and raw bytes. */
    public final class Req {
        public final HttpExchange ex;
        public final Matcher m;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] raw;
        public final JsonObject body;

        Req(HttpExchange ex, Matcher m, byte[] raw) {
            this.ex = ex;
            this.m = m;
            this.raw = raw;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                String[] p = kv.split("=", 2);
                query.put(dec(p[0]), p.length > 1 ? dec(p[1]) : "");
            }
            JsonObject b = new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) b = e.getAsJsonObject();
            } catch (Exception ignored) {
            }
            body = b;
        }

        public String token() {
            String a = ex.getRequestHeaders().getFirst("Authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
        }

        /** The token's user, or a 401 unauthorized. */
        public JsonObject user() {
            Tok t = token() == null ? null : tokens.get(token());
            if (t == null || t.expires.isBefore(Instant.now())) throw new Fail(401, "unauthorized");
            return t.user;
        }

        /** A non-empty body string, or a 400 missing_fields. */
        public String need(String key) {
            JsonElement e = body.get(key);
            if (e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().isEmpty())
                throw new Fail(400, "missing_fields");
            return e.getAsString();
        }

        public Object send(int status, String type, byte[] b) throws IOException {
            reply(ex, status, type, b);
            return SENT;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            Object out = new Fail(404, "route_not_found");
            if (path.startsWith(PREFIX + "/")) {
                String rel = path.substring(PREFIX.length() + 1);
                synchronized (this) {
                    for (Route r : routes) {
                        Matcher m = r.path.matcher(rel);
                        if (!r.method.equals(ex.getRequestMethod()) || !m.matches()) continue;
                        try {
                            out = r.h.handle(new Req(ex, m, raw));
                        } catch (Fail f) {
                            out = f;
                        } catch (Exception e) {
                            e.printStackTrace();
                            out = new Fail(500, "server_error");
                        }
                        break;
                    }
                }
            }
            if (out == SENT) return;
            JsonObject env = new JsonObject();
            env.addProperty("ok", !(out instanceof Fail));
            env.add("data", out instanceof Fail ? null : gson.toJsonTree(out));
            env.addProperty("error", out instanceof Fail f ? f.code : null);
            reply(ex, out instanceof Fail f ? f.status : 200, "application/json; charset=utf-8",
                    gson.toJson(env).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    // ---- state ----

    public JsonObject school() { return data.getAsJsonObject("school"); }

    public JsonObject classById(int id) {
        for (JsonElement e : data.getAsJsonArray("classes"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /** Same form as the app's Session key: type:school_id:id. */
    public static String keyOf(JsonObject u) {
        return u.get("type").getAsString() + ":" + u.get("school_id").getAsInt() + ":" + u.get("id").getAsInt();
    }

    /** The user as the app's User model reads it. */
    public JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "username", "name_en", "name_ar", "type", "school_id"}) o.add(k, u.get(k));
        o.addProperty("role", u.has("role") ? u.get("role").getAsString() : u.get("type").getAsString());
        o.add("school_en", school().get("name_en"));
        o.add("school_ar", school().get("name_ar"));
        o.addProperty("school_logo", logoPath);
        JsonObject c = u.has("class_id") ? classById(u.get("class_id").getAsInt()) : null;
        if (c != null) {
            JsonObject k = new JsonObject();
            k.add("id", c.get("id"));
            k.add("name_en", c.get("name_en"));
            k.add("name_ar", c.get("name_ar"));
            k.add("section_name_en", c.getAsJsonObject("section").get("name_en"));
            k.add("section_name_ar", c.getAsJsonObject("section").get("name_ar"));
            o.add("class", k);
        }
        return o;
    }

    public synchronized List<JsonObject> devices() { return new ArrayList<>(devices); }

    public synchronized List<JsonObject> logs(String userKey) {
        return new ArrayList<>(logs.getOrDefault(userKey, List.of()));
    }

    /** Adds the top-level entries of a module's seed file beside this class to the state. */
    public void load(String name) throws IOException {
        JsonParser.parseString(new String(resource(name), StandardCharsets.UTF_8)).getAsJsonObject()
                .entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
    }

    private static boolean flag(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean(); }

    // ---- endpoints ----

    private void routes() {
        api("GET", "ping", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("service", "edulink-api");
            return o;
        });

        api("POST", "auth/login", r -> {
            String type = r.need("user_type"), school = r.need("school_id"),
                    name = r.need("username").toLowerCase(Locale.ROOT), pass = r.need("password");
            String who = type + ":" + school + ":" + name;
            long[] a = attempts.computeIfAbsent(who, k -> new long[2]);
            long now = System.currentTimeMillis();
            if (a[0] >= MAX_ATTEMPTS && now - a[1] < LOCK_MS) throw new Fail(429, "too_many_attempts");
            if (a[0] >= MAX_ATTEMPTS) a[0] = 0;
            JsonObject user = null;
            for (JsonElement e : data.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                if (u.get("type").getAsString().equals(type) && u.get("school_id").getAsString().equals(school)
                        && u.get("username").getAsString().equals(name)) user = u;
            }
            if (user == null || !user.get("password").getAsString().equals(pass)) {
                a[0]++;
                a[1] = now;
                throw new Fail(400, "invalid_credentials");
            }
            attempts.remove(who);
            if (flag(user, "disabled")) throw new Fail(403, "account_disabled");
            byte[] t = new byte[32];
            random.nextBytes(t);
            String token = HexFormat.of().formatHex(t);
            Instant exp = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
            tokens.put(token, new Tok(user, exp));
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            o.addProperty("expires_at", exp.toString());
            o.add("user", userJson(user));
            o.addProperty("password_prompt", flag(user, "password_prompt"));
            return o;
        });

        api("POST", "auth/logout", r -> {
            String key = keyOf(r.user());
            devices.removeIf(d -> d.get("user").getAsString().equals(key)
                    && d.get("fcm_token").equals(r.body.get("fcm_token")));
            tokens.remove(r.token());
            return new JsonObject();
        });

        api("POST", "me/password", r -> {
            JsonObject u = r.user();
            String cur = r.need("current_password"), pw = r.need("new_password");
            if (!cur.equals(u.get("password").getAsString())) throw new Fail(400, "wrong_password");
            if (!pw.matches("\\d{4,20}")) throw new Fail(400, "invalid_password");
            if (pw.equals(cur)) throw new Fail(400, "same_password");
            u.addProperty("password", pw);
            u.addProperty("password_prompt", false);
            tokens.entrySet().removeIf(e -> e.getValue().user == u && !e.getKey().equals(r.token()));
            return new JsonObject();
        });

        api("GET", "school", r -> {
            r.user();
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "name_en", "name_ar"}) o.add(k, school().get(k));
            o.addProperty("logo", logoPath);
            return o;
        });

        route("GET", "logo\\.php", r -> logo != null && school().get("id").getAsString().equals(r.query.get("s"))
                ? r.send(200, "image/png", logo) : r.send(404, "text/plain", "not found".getBytes()));

        api("POST", "devices", r -> {
            String key = keyOf(r.user()), fcm = r.need("fcm_token");
            devices.removeIf(d -> d.get("user").getAsString().equals(key) && d.get("fcm_token").getAsString().equals(fcm));
            JsonObject d = r.body.deepCopy();
            d.addProperty("user", key);
            devices.add(d);
            return new JsonObject();
        });

        api("POST", "logs", r -> {
            String key = keyOf(r.user());
            if (!r.body.has("events") || !r.body.get("events").isJsonArray()) throw new Fail(400, "missing_fields");
            JsonArray ev = r.body.getAsJsonArray("events");
            List<JsonObject> list = logs.computeIfAbsent(key, k -> new ArrayList<>());
            for (JsonElement e : ev) list.add(e.getAsJsonObject());
            JsonObject o = new JsonObject();
            o.addProperty("accepted", ev.size());
            return o;
        });
    }
}
