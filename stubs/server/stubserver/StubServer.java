// Stands in for the Hello app's servers (portal, sites' API, OAuth, RecPass, updates, files) on one local address.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP server on 127.0.0.1 that plays every server the app talks to: the portal (site lookup,
 * client, password and refresh tokens), each site's API under /api/v2.2 (SiteApi), the RecPass
 * token, the update information, and the theme zip, documents and images (Assets). Its data is
 * stubserver/data.json, kept in memory; strings "today", "today+N", "today-N" (optionally followed
 * by " HH:mm:ss") become dates when it loads, and "{url}" becomes url() in every answer.
 */
public final class StubServer {
    /**
     * Answers every request on one loopback port from a JSON data set loaded once into memory, so
     * changes made by requests vanish when the process ends. handle parses each exchange into a
     * Req and runs route under the server's lock, so routing is done one request at a time. A
     * thrown HttpError becomes its JSON status and body, and "{url}" in JSON answers becomes
     * url(). Access tokens are stored with an expiry time. Refresh tokens are stored with expires
     * 0, which the refresh grant never checks, and expireTokens clears only the access tokens.
     */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern RELATIVE = Pattern.compile("today(?:([+-]\\d+))?(?: (\\d\\d:\\d\\d:\\d\\d))?");

    /** An issued token: kind is "client", "recpass" or "user"; site and user are set for "user". */
    record Token(String kind, String site, int user, long expires) { }

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject data;
    final byte[] themePlist;
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private final SiteApi api = new SiteApi(this);

    private StubServer(int port) throws IOException {
        data = expandDates(JsonParser.parseString(
                new String(load("data.json"), StandardCharsets.UTF_8)), LocalDate.now()).getAsJsonObject();
        themePlist = load("theme.plist");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = a free one). */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live data; requests read and change it under this object's lock. */
    public synchronized JsonObject data() {
        return data;
    }

    /** Every access token issued so far stops working; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        accessTokens.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server for the Hello app listening on " + server.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data loading

    private static byte[] load(String name) throws IOException {
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stubserver/" + name)) {
            if (in != null) {
                return in.readAllBytes();
            }
        }
        for (String dir : new String[] {"stubs/server/stubserver", "stubserver", "."}) {
            Path p = Path.of(dir, name);
            if (Files.isRegularFile(p)) {
                return Files.readAllBytes(p);
            }
        }
        throw new IOException("stubserver/" + name + " not found on the classpath or under stubs/server");
    }

    /** Turns "today+3" into a yyyy-MM-dd date and "today-2 15:00:00" into a date and time. */
    static JsonElement expandDates(JsonElement e, LocalDate today) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                m.setValue(expandDates(m.getValue(), today));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, expandDates(a.get(i), today));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE.matcher(e.getAsString());
            if (m.matches()) {
                LocalDate d = m.group(1) == null ? today : today.plusDays(Integer.parseInt(m.group(1)));
                return new JsonPrimitive(d + (m.group(2) == null ? "" : " " + m.group(2)));
            }
        }
        return e;
    }

    static String nowUtc() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A parsed request. */
    static final class Req {
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, List<String>> query;
        final HttpExchange ex;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getPath().split("/")) {
                if (!s.isEmpty()) {
                    path.add(s);
                }
            }
            query = form(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        Integer qInt(String name) {
            try {
                return q(name) == null ? null : Integer.valueOf(q(name));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "invalid_request", name + " must be a number");
            }
        }

        List<String> qAll(String name) {
            return query.getOrDefault(name, List.of());
        }

        String contentType() {
            String t = header("Content-Type");
            return t == null ? "" : t.toLowerCase();
        }

        Map<String, List<String>> formBody() {
            return form(new String(body, StandardCharsets.UTF_8));
        }

        JsonObject jsonBody() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // answered below
            }
            throw new HttpError(400, "invalid_request", "the body must be a JSON object");
        }
    }

    /** An answer. */
    record Res(int status, String type, byte[] body) {
        static Res json(int status, JsonElement body) {
            return new Res(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Thrown to answer with an error status and a JSON {"error": ..., "message": ...}. */
    static final class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, String error, String message) {
            super(message);
            this.status = status;
            body = new JsonObject();
            body.addProperty("error", error);
            body.addProperty("message", message);
        }

        HttpError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    static Map<String, List<String>> form(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                res = route(r);
            }
        } catch (HttpError e) {
            res = Res.json(e.status, e.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Res.json(500, new HttpError(500, "server_error", String.valueOf(e)).body);
        }
        byte[] body = res.body();
        if (res.type().startsWith("application/json")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{url}", url()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", res.type());
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(res.status(), head ? -1 : body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    private Res route(Req r) {
        List<String> p = r.path;
        String first = p.isEmpty() ? "" : p.get(0);
        boolean get = r.method.equals("GET") || r.method.equals("HEAD");
        if (first.equals("oauth2") && p.size() == 2 && p.get(1).equals("token")) {
            if (!r.method.equals("POST")) {
                throw new HttpError(405, "method_not_allowed", "use POST");
            }
            return token(r);
        }
        if (first.equals("api") && p.size() >= 2 && p.get(1).equals("v2.2")) {
            if (p.size() == 4 && p.get(2).equals("domains") && get) {
                return domains(r, p.get(3));
            }
            return api.handle(r, p.subList(2, p.size()));
        }
        if (get && p.size() == 1 && first.equals("app_versions")) {
            return Res.json(200, data.get("app_versions"));
        }
        if (get && p.size() == 2 && first.equals("themes") && p.get(1).equals("theme.zip")) {
            return new Res(200, "application/zip", Assets.themeZip(themePlist));
        }
        if (get && p.size() == 2 && first.equals("images")) {
            return new Res(200, "image/png", Assets.png(p.get(1)));
        }
        if (get && p.size() == 2 && first.equals("uploads") && uploads.containsKey(p.get(1))) {
            return new Res(200, "image/jpeg", uploads.get(p.get(1)));
        }
        if (get && p.size() == 3 && first.equals("files")) {
            JsonObject doc = SiteApi.documentById(this, p.get(1));
            if (doc != null && doc.get("document_name").getAsString().equals(p.get(2))) {
                return new Res(200, "application/pdf", Assets.pdf(doc));
            }
        }
        throw new HttpError(404, "not_found", "no resource at " + r.ex.getRequestURI().getPath());
    }

    // ---------------------------------------------------------------- portal and OAuth

    JsonArray sites() {
        return data.getAsJsonArray("sites");
    }

    JsonObject site(String domainName) {
        for (JsonElement s : sites()) {
            if (s.getAsJsonObject().get("domain_name").getAsString().equals(domainName)) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    /** The client named by "Client acme" in a Pragma header, or null. */
    static String pragmaClient(Req r) {
        String pragma = r.header("Pragma");
        return pragma != null && pragma.startsWith("Client ") ? pragma.substring(7).trim() : null;
    }

    private String clientKind(String id, String secret) {
        for (Map.Entry<String, JsonElement> c : data.getAsJsonObject("clients").entrySet()) {
            JsonObject o = c.getValue().getAsJsonObject();
            if (o.get("client_id").getAsString().equals(id) && o.get("client_secret").getAsString().equals(secret)) {
                return c.getKey();
            }
        }
        return null;
    }

    private long lifetimeMillis() {
        return data.has("token_lifetime_seconds") ? data.get("token_lifetime_seconds").getAsLong() * 1000 : 3_600_000;
    }

    private Res token(Req r) {
        Map<String, List<String>> f = r.formBody();
        String grant = first(f, "grant_type");
        String kind = clientKind(first(f, "client_id"), first(f, "client_secret"));
        if (kind == null) {
            throw new HttpError(401, "invalid_client", "unknown client id or secret");
        }
        boolean rc2 = kind.startsWith("rc2");
        JsonObject out = new JsonObject();
        long expires = System.currentTimeMillis() + lifetimeMillis();
        String access = "at-" + UUID.randomUUID();
        switch (grant) {
            case "client_credentials" -> {
                accessTokens.put(access, new Token(rc2 ? "client" : "recpass", null, 0, expires));
                out.addProperty("access_token", access);
            }
            case "password" -> {
                if (!rc2) {
                    throw new HttpError(401, "invalid_client", "this client may not log users in");
                }
                String user = first(f, "username");
                String password = first(f, "password");
                String wanted = pragmaClient(r);
                JsonObject site = null;
                JsonObject account = null;
                for (JsonElement s : sites()) {
                    String name = s.getAsJsonObject().get("domain_name").getAsString();
                    JsonObject u = SiteApi.userByEmail(s.getAsJsonObject(), user);
                    if ((wanted == null || wanted.equals(name)) && u != null
                            && u.has("password") && u.get("password").getAsString().equals(password)) {
                        site = s.getAsJsonObject();
                        account = u;
                        break;
                    }
                }
                if (account == null) {
                    throw new HttpError(401, "invalid_credentials", "wrong e-mail, password or client");
                }
                String refresh = "rt-" + UUID.randomUUID();
                String name = site.get("domain_name").getAsString();
                int id = account.get("id").getAsInt();
                accessTokens.put(access, new Token("user", name, id, expires));
                refreshTokens.put(refresh, new Token("user", name, id, 0));
                out.addProperty("access_token", access);
                out.addProperty("refresh_token", refresh);
                out.addProperty("client", name);
            }
            case "refresh_token" -> {
                Token t = refreshTokens.get(first(f, "refresh_token"));
                if (!rc2 || t == null) {
                    throw new HttpError(401, "invalid_credentials", "unknown refresh token");
                }
                accessTokens.put(access, new Token("user", t.site(), t.user(), expires));
                out.addProperty("access_token", access);
                out.addProperty("refresh_token", first(f, "refresh_token"));
                out.addProperty("client", t.site());
            }
            default -> throw new HttpError(400, "unsupported_grant_type", "grant_type " + grant + " is not supported");
        }
        out.addProperty("token_type", "bearer");
        out.addProperty("expires_in", lifetimeMillis() / 1000);
        return Res.json(200, out);
    }

    static String first(Map<String, List<String>> f, String key) {
        List<String> v = f.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** The valid, unexpired access token of the request's Bearer header, or null. */
    Token bearer(Req r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        Token t = accessTokens.get(auth.substring(7).trim());
        return t == null || t.expires() < System.currentTimeMillis() ? null : t;
    }

    /** The sites in which a user has this e-mail address. */
    private Res domains(Req r, String email) {
        Token t = bearer(r);
        if (t == null || !t.kind().equals("client")) {
            throw new HttpError(401, "invalid_token", "a client token is needed");
        }
        JsonArray list = new JsonArray();
        for (JsonElement s : sites()) {
            JsonObject site = s.getAsJsonObject();
            if (SiteApi.userByEmail(site, email) != null) {
                JsonObject d = new JsonObject();
                d.add("domain_name", site.get("domain_name"));
                d.add("display_name", site.get("display_name"));
                d.add("logo", site.get("logo"));
                d.addProperty("api_url", url());
                list.add(d);
            }
        }
        JsonObject out = new JsonObject();
        out.add("domains", list);
        return Res.json(200, out);
    }
}
