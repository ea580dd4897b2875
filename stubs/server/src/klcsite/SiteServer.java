/*
 * Stand-in for the KLC site and its sign-on service, which cannot be reached here: a small HTTP
 * server on 127.0.0.1 that answers the WordPress REST API (/wp-json/wp/v2/), the WPLMS plug-in's
 * API (/wp-json/wplms/v1/), the sign-on service (oauth/authorize, oauth/token, api/user) and the
 * media files, each answer computed from the request and klcsite/site-data.json.
 */
package klcsite;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteServer {

    private static final int POSTS_PER_PAGE = 10;
    private static final int COURSES_PER_PAGE = 5;
    private static final String WP = "/wp-json/wp/v2/";
    private static final String LMS = "/wp-json/wplms/v1/";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final HttpServer server;
    private final ExecutorService executor;
    /** LMS access token -> user; sign-on access token -> person. */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> ssoTokens = new ConcurrentHashMap<>();

    /** An HTTP error answer: the status and its JSON body. */
    private static final class Fail extends Exception {
        final int status;
        final JsonObject body;

        Fail(int status, JsonObject body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private SiteServer(int port) throws IOException {
        InputStream in = resource("klcsite/site-data.json");
        if (in == null) throw new IOException("klcsite/site-data.json is not on the class path");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "klcsite");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static SiteServer start(int port) {
        try {
            return new SiteServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The sign-on stand-in lives on the same server (paths oauth/... and api/user). */
    public String ssoUrl() {
        return url();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        SiteServer site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(site.url());
        Thread.currentThread().join();
    }

    // ---- dispatch -------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
            } else {
                send(ex, 200, route(ex, ex.getRequestMethod() + " " + path, query(ex.getRequestURI().getRawQuery())));
            }
        } catch (Fail f) {
            send(ex, f.status, f.body);
        } catch (RuntimeException e) {
            send(ex, 500, wpError(500, "internal_error", String.valueOf(e)).body);
        } finally {
            ex.close();
        }
    }

    /** Answers one request; a null answer means the response has been sent already. */
    private JsonElement route(HttpExchange ex, String key, Map<String, String> q) throws Fail, IOException {
        String[] m;
        if (match("GET " + WP + "posts/?", key) != null) return posts(q);
        if ((m = match("GET " + WP + "posts/(\\d+)/?", key)) != null) return post(m[1]);
        if (match("GET " + LMS + "course/featured/?", key) != null) return featured();
        if (match("GET " + LMS + "course/?", key) != null) return coursesByFilter(q.get("filter"));
        if ((m = match("GET " + LMS + "course/(\\d+)/?", key)) != null) return courseDetail(course(m[1]));
        if (match("POST " + LMS + "user/signin/?", key) != null) return signIn(body(ex));
        if (match("GET " + LMS + "user/(profile/)?course/?", key) != null) return subscribed(user(ex));
        if ((m = match("GET " + LMS + "user/coursestatus/(\\d+)/?", key)) != null) return courseStatus(user(ex), m[1]);
        if ((m = match("GET " + LMS + "user/coursestatus/(\\d+)/item/(\\d+)/?", key)) != null) return item(user(ex), m[1], m[2]);
        if (match("GET /oauth/authorize/?", key) != null) {
            authorize(ex, q);
            return null;
        }
        if (match("POST /oauth/token/?", key) != null) return ssoToken(query(body(ex)));
        if (match("GET /api/user/?", key) != null) return ssoUser(ex);
        throw wpError(404, "rest_no_route", "No route was found matching the URL and request method");
    }

    // ---- WordPress posts ------------------------------------------------------------------------

    private JsonArray posts(Map<String, String> q) throws Fail {
        String categories = q.get("categories");
        String search = q.get("search") == null ? null : q.get("search").toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (categories != null && !inAny(p.getAsJsonArray("categories"), categories.split(","))) continue;
            // WordPress splits a search into words and matches each against title, excerpt and
            // content with HTML tags left in; here the whole lowercased phrase must occur in the
            // title or content, with tags replaced by spaces.
            if (search != null && !(text(p, "title") + " " + text(p, "content")).contains(search)) continue;
            hits.add(p);
        }
        hits.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        // WordPress takes a per_page parameter and sends X-WP-Total and X-WP-TotalPages headers
        // with a post list; this stub ignores per_page, always pages by 10 and sends neither
        // header.
        int page = number(q.get("page"), 1);
        int pages = (hits.size() + POSTS_PER_PAGE - 1) / POSTS_PER_PAGE;
        if (page < 1 || (!hits.isEmpty() && page > pages)) {
            throw wpError(400, "rest_post_invalid_page_number", "The page number requested is larger than the number of pages available.");
        }
        JsonArray out = new JsonArray();
        for (JsonObject p : pageOf(hits, page, POSTS_PER_PAGE)) out.add(postJson(p));
        return out;
    }

    private JsonObject post(String id) throws Fail {
        JsonObject p = find(data.getAsJsonArray("posts"), "id", id);
        if (p == null) throw wpError(404, "rest_post_invalid_id", "Invalid post ID.");
        return postJson(p);
    }

    private JsonObject postJson(JsonObject p) {
        JsonObject media = obj("source_url", p.get("picture"),
                "media_details", obj("sizes", obj("medium", obj("source_url", p.get("picture")))));
        JsonObject author = find(data.getAsJsonArray("authors"), "id", p.get("author").getAsString());
        // WordPress adds _embedded only when the request asks for it with _embed; this stub always
        // adds it, holding the author and the featured image.
        return obj("id", p.get("id"), "date", p.get("date"), "author", p.get("author"), "categories", p.get("categories"),
                "title", obj("rendered", p.get("title")), "content", obj("rendered", p.get("content")),
                "_embedded", obj("author", single(author), "wp:featuredmedia", single(media)));
    }

    // ---- LMS courses ----------------------------------------------------------------------------

    private JsonArray featured() throws Fail {
        JsonArray out = new JsonArray();
        for (JsonElement id : data.getAsJsonArray("featured")) out.add(wrap(courseData(course(id.getAsString()))));
        return out;
    }

    private JsonArray coursesByFilter(String filter) throws Fail {
        JsonObject f;
        try {
            f = filter == null || filter.isEmpty() ? new JsonObject() : JsonParser.parseString(filter).getAsJsonObject();
        } catch (RuntimeException e) {
            throw wpError(400, "rest_invalid_param", "Invalid parameter(s): filter");
        }
        String category = f.has("category") && !f.get("category").isJsonNull() ? f.get("category").getAsString() : "0";
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("courses")) {
            JsonObject c = e.getAsJsonObject();
            if (category.isEmpty() || category.equals("0") || inAny(c.getAsJsonArray("categories"), category)) hits.add(c);
        }
        JsonArray out = new JsonArray();
        int page = f.has("paged") ? f.get("paged").getAsInt() : 1;
        for (JsonObject c : pageOf(hits, page, COURSES_PER_PAGE)) out.add(wrap(courseData(c)));
        return out;
    }

    private JsonObject course(String id) throws Fail {
        JsonObject c = find(data.getAsJsonArray("courses"), "id", id);
        if (c == null) throw wpError(404, "rest_course_invalid_id", "Invalid course ID.");
        return c;
    }

    private JsonObject courseData(JsonObject c) {
        return obj("id", c.get("id"), "name", c.get("name"), "featured_image", c.get("featured_image"),
                "instructor", find(data.getAsJsonArray("instructors"), "id", c.get("instructor").getAsString()),
                "total_students", c.get("total_students"));
    }

    private JsonArray courseDetail(JsonObject c) {
        JsonObject course = courseData(c);
        for (String k : new String[]{"date_created", "average_rating", "price_html"}) course.add(k, c.get(k));
        course.addProperty("status", "publish");
        course.addProperty("rating_count", c.getAsJsonArray("reviews").size());
        return single(wrap(obj("course", course, "description", c.get("description"),
                "curriculum", curriculum(c, null), "reviews", c.get("reviews"))));
    }

    /** The course's items with key and id; with a subscription, also content and done status. */
    private JsonArray curriculum(JsonObject c, JsonObject subscription) {
        JsonArray out = new JsonArray();
        JsonArray items = c.getAsJsonArray("curriculum");
        for (int i = 0; i < items.size(); i++) {
            JsonObject it = items.get(i).getAsJsonObject();
            boolean section = "section".equals(it.get("type").getAsString());
            JsonObject o = obj("key", i, "id", section ? 0 : it.get("id").getAsInt(), "type", it.get("type"),
                    "title", it.get("title"), "duration", it.has("duration") ? it.get("duration").getAsInt() : 0);
            if (subscription != null) {
                o.add("content", JsonNull.INSTANCE);
                o.add("status", json(section ? null : done(subscription, it.get("id")) ? 1 : 0));
            }
            out.add(o);
        }
        return out;
    }

    // ---- the signed-in user's courses -----------------------------------------------------------

    private JsonArray subscribed(JsonObject user) throws Fail {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : user.getAsJsonObject("courses").entrySet()) {
            JsonObject o = courseData(course(e.getKey()));
            o.remove("total_students");
            o.add("user_progress", e.getValue().getAsJsonObject().get("progress"));
            o.add("user_status", e.getValue().getAsJsonObject().get("user_status"));
            out.add(o);
        }
        return out;
    }

    private JsonObject subscription(JsonObject user, String courseId) throws Fail {
        course(courseId);
        JsonElement s = user.getAsJsonObject("courses").get(courseId);
        if (s == null) throw wpError(403, "rest_user_not_subscribed", "You are not subscribed to this course.");
        return s.getAsJsonObject();
    }

    private JsonObject courseStatus(JsonObject user, String courseId) throws Fail {
        JsonObject s = subscription(user, courseId);
        JsonArray items = curriculum(course(courseId), s);
        int current = 0;
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            if (!it.get("status").isJsonNull() && it.get("status").getAsInt() == 0) {
                current = it.get("key").getAsInt();
                break;
            }
        }
        return obj("current_unit_key", current, "courseitems", items);
    }

    private JsonObject item(JsonObject user, String courseId, String itemId) throws Fail {
        JsonObject s = subscription(user, courseId);
        JsonObject listed = find(course(courseId).getAsJsonArray("curriculum"), "id", itemId);
        JsonElement unit = data.getAsJsonObject("units").get(itemId);
        if (listed == null || unit == null) throw wpError(404, "rest_item_invalid_id", "This item is not part of the course.");
        JsonObject u = unit.getAsJsonObject();
        JsonObject meta = obj("access", true, "progress", s.get("progress"));
        for (String k : new String[]{"iframes", "video", "questions"}) meta.add(k, u.has(k) ? u.get(k) : json(false));
        return obj("content", u.get("content"), "meta", meta);
    }

    // ---- LMS sign-in and tokens -----------------------------------------------------------------

    private JsonObject signIn(String body) {
        JsonObject in;
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString()); // a JSON string holding JSON
            in = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return signInResult(null, "The request body is not JSON.", null);
        }
        String username = string(in, "username"), password = string(in, "password"), fbid = string(in, "fbid");
        JsonObject user;
        if (password != null) {
            user = find(data.getAsJsonArray("users"), "username", username);
            if (user == null) return signInResult(null, "Invalid username " + username + ".", null);
            if (!user.get("password").isJsonPrimitive() || !user.get("password").getAsString().equals(password)) {
                return signInResult(null, "The password you entered for the username " + username + " is incorrect.", null);
            }
        } else if (fbid != null && !fbid.isEmpty()) {
            user = find(data.getAsJsonArray("users"), "fbid", fbid);
            if (user == null) return signInResult(null, "This identity has not signed in to the site before: sign in once through the site.", null);
        } else {
            return signInResult(null, "A username and password, or an identity, are required.", null);
        }
        return signInResult(user, "Signed in.", string(in, "client_id"));
    }

    private JsonObject signInResult(JsonObject user, String message, String clientId) {
        JsonObject token = null, u = new JsonObject();
        if (user != null) {
            String t = randomToken();
            // LMS tokens stay valid until the server stops: the expires_in and expires sent with
            // them are never checked here.
            tokens.put(t, user);
            token = obj("access_token", t, "token_type", "Bearer", "expires_in", 3600, "client_id", clientId == null ? "" : clientId,
                    "user_id", user.get("id").getAsString(), "expires", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
            for (String k : new String[]{"id", "name", "username", "email", "avatar"}) u.add(k, user.get(k));
        }
        return obj("status", user != null, "message", message, "token", token, "user", u);
    }

    /** The user whose token the request's Authorization header carries (verbatim or "Bearer x"). */
    private JsonObject user(HttpExchange ex) throws Fail {
        JsonObject user = tokens.get(bearer(ex));
        if (user == null) throw wpError(401, "rest_forbidden", "Sorry, you are not allowed to do that: a valid access token is required.");
        return user;
    }

    // ---- sign-on service stand-in ---------------------------------------------------------------

    /** Sends the browser back to redirect_uri with a new code. */
    private void authorize(HttpExchange ex, Map<String, String> q) throws Fail, IOException {
        // Unlike an OAuth 2 authorization endpoint, no one is asked to sign in and only
        // redirect_uri and response_type are checked: client_id and scope are ignored, a state
        // parameter is not passed back, and the redirect is sent at once.
        String redirect = q.get("redirect_uri");
        if (redirect == null || redirect.isEmpty() || !"code".equals(q.get("response_type"))) throw oauthError(400, "invalid_request");
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + randomToken());
        ex.sendResponseHeaders(302, -1);
    }

    /** Any non-empty code is taken: it gives the person whose NIP18 it is, else (as the codes authorize issues) the first person. */
    private JsonObject ssoToken(Map<String, String> form) throws Fail {
        // Unlike an OAuth 2 token endpoint, client_id, client_secret and redirect_uri are not
        // checked, a code may be used any number of times, and no refresh token is given; sign-on
        // tokens, like LMS ones, never expire here.
        if (!"authorization_code".equals(form.get("grant_type"))) throw oauthError(400, "unsupported_grant_type");
        String code = form.get("code");
        if (code == null || code.isEmpty()) throw oauthError(400, "invalid_grant");
        String token = randomToken();
        ssoTokens.put(token, person(code));
        return obj("access_token", token, "token_type", "Bearer", "expires_in", 3600);
    }

    private JsonObject ssoUser(HttpExchange ex) throws Fail {
        JsonObject person = ssoTokens.get(bearer(ex));
        if (person == null) throw oauthError(401, "invalid_token");
        return person;
    }

    private JsonObject person(String nip) {
        JsonObject p = find(data.getAsJsonArray("sso_people"), "NIP18", nip);
        return p != null ? p : data.getAsJsonArray("sso_people").get(0).getAsJsonObject();
    }

    // ---- media files ----------------------------------------------------------------------------

    private void media(HttpExchange ex, String name) throws IOException {
        InputStream in = name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".") ? resource("klcsite/media/" + name) : null;
        if (in == null) {
            send(ex, 404, wpError(404, "rest_no_route", "No such file.").body);
            return;
        }
        byte[] bytes = read(in);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("png") ? "image/png" : ext.equals("pdf") ? "application/pdf" : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
        sendBytes(ex, 200, type, bytes);
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Writes the JSON; data paths starting with /media/ (also inside HTML) become absolute URLs on this server. */
    private void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        if (body == null) return;
        String json = gson.toJson(body).replace("\"/media/", "\"" + url() + "/media/");
        sendBytes(ex, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Fail wpError(int status, String code, String message) {
        return new Fail(status, obj("code", code, "message", message, "data", obj("status", status)));
    }

    private static Fail oauthError(int status, String error) {
        return new Fail(status, obj("error", error));
    }

    /** A JSON object from key, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    private static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    private static String[] match(String regex, String key) {
        Matcher m = Pattern.compile(regex).matcher(key);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) groups[i] = m.group(i);
        return groups;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static InputStream resource(String name) {
        return SiteServer.class.getClassLoader().getResourceAsStream(name);
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return "";
        h = h.trim();
        return h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : h;
    }

    private String randomToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static <T> List<T> pageOf(List<T> all, int page, int per) {
        int from = (page - 1) * per;
        return page < 1 || from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + per));
    }

    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement e : items) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean inAny(JsonArray values, String... wanted) {
        for (JsonElement v : values) for (String w : wanted) if (v.getAsString().equals(w.trim())) return true;
        return false;
    }

    private static boolean done(JsonObject subscription, JsonElement itemId) {
        for (JsonElement d : subscription.getAsJsonArray("done")) if (d.equals(itemId)) return true;
        return false;
    }

    private static String text(JsonObject p, String field) {
        return p.get(field).getAsString().replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
    }

    private static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject wrap(JsonObject d) {
        return obj("data", d);
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }
}
