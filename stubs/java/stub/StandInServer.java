// Stand-in for the company's server (comm.php), the map service's address search and the app store's details page: one HTTPS server on 127.0.0.1:443, state in memory, seeded from stubs/data.
package stub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {
    private static final String IMG_URL = "https://api.sales-app.example/img/";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** GOODS_INFO keys, in reply order. */
    private static final String[] KEYS = {"id", "cate_01", "cate_02", "store_name", "menu", "memo", "addr", "lat",
        "lon", "store_number", "reg_date", "edit_date", "admin_id", "deposit", "deposit_type", "logo_id", "imgs"};
    /** Text fields that REG_GOODS and EDIT_GOODS take from the form as they are. */
    private static final String[] TEXT = {"store_name", "menu", "memo", "addr", "lat", "lon", "store_number",
        "deposit", "deposit_type"};
    private static final String[] LIST_KEYS = {"id", "cate_01", "cate_02", "store_name", "addr", "memo",
        "reg_date", "edit_date"};

    private static HttpsServer server;
    private static final Set<String> salespeople = new HashSet<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final TreeMap<Integer, JSONObject> shops = new TreeMap<>();
    private static final Map<Integer, byte[]> images = new HashMap<>();
    private static final Properties versions = new Properties();
    private static JSONObject categories;
    private static JSONArray addresses;
    private static int nextImageId;
    private static String lastRequest;

    private StandInServer() {
    }

    /**
     * A comm.php failure: becomes x-status "code:message" and {"code":code}; a refused form (400) is
     * accepted in x-status and refused by {"code":400} alone, the code that the app's listeners read.
     */
    @SuppressWarnings("serial")
    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(UTF_8), new LinkedHashMap<>());
        }
    }

    public static synchronized void start() {
        if (server != null) return;
        reset();
        try {
            char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(8));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    /** Stops serving, as a lost network would; start() serves again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Seed state again; tokens once issued stay valid for the run. */
    public static synchronized void reset() {
        Path dir = Paths.get(System.getProperty("stub.data", "stubs/data"));
        try {
            salespeople.clear();
            for (String line : Files.readAllLines(dir.resolve("salespeople.txt"), UTF_8)) {
                if (!line.isBlank()) salespeople.add(line.trim());
            }
            categories = new JSONObject(Files.readString(dir.resolve("categories.json"), UTF_8));
            addresses = new JSONArray(Files.readString(dir.resolve("addresses.json"), UTF_8));
            versions.clear();
            try (Reader r = Files.newBufferedReader(dir.resolve("versions.properties"), UTF_8)) {
                versions.load(r);
            }
            shops.clear();
            images.clear();
            nextImageId = 1;
            lastRequest = null;
            JSONArray seed = new JSONArray(Files.readString(dir.resolve("shops.json"), UTF_8));
            for (int i = 0; i < seed.length(); i++) {
                JSONObject in = seed.getJSONObject(i), s = new JSONObject();
                for (String k : KEYS) s.put(k, in.opt(k) == null ? "" : in.opt(k));
                JSONArray files = in.optJSONArray("imgs"), imgs = new JSONArray();
                s.put("logo_id", "").put("imgs", imgs);
                for (int j = 0; files != null && j < files.length(); j++) {
                    String id = addImage(imgs, Files.readAllBytes(dir.resolve("img").resolve(files.getString(j))));
                    if (files.getString(j).equals(in.optString("logo"))) s.put("logo_id", id);
                }
                shops.put(s.getInt("id"), s);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load seed data from " + dir.toAbsolutePath(), e);
        }
    }

    public static synchronized JSONObject shop(int id) {
        try {
            return shops.containsKey(id) ? new JSONObject(shops.get(id).toString()) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void setVersion(String packageName, String version) {
        versions.setProperty(packageName, version);
    }

    public static synchronized String lastRequest() {
        return lastRequest;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            synchronized (StandInServer.class) {
                if (path.equals("/comm.php")) r = comm(ex, body);
                else if (path.startsWith("/img/")) r = image(path.substring(5));
                else if (path.equals("/v2/local/search/address.json")) r = address(ex);
                else if (path.equals("/store/apps/details")) r = store(ex);
                else r = new Reply(404, "text/plain; charset=utf-8", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=utf-8", "stand-in error: " + e);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type());
        r.headers().forEach(h::set);
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    // ---- company server ----

    private static Reply comm(HttpExchange ex, byte[] body) throws JSONException {
        URI uri = ex.getRequestURI();
        lastRequest = ex.getRequestMethod() + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        Headers h = ex.getRequestHeaders();
        Map<String, String> p = form(uri.getRawQuery());
        List<byte[]> files = new ArrayList<>();
        String type = Objects.toString(h.getFirst("Content-Type"), "");
        if (type.toLowerCase().startsWith("multipart/")) multipart(body, type, p, files);
        else if (!ex.getRequestMethod().equals("GET")) p.putAll(form(new String(body, UTF_8)));

        String agent = Objects.toString(h.getFirst("X_USER_AGENT"), "");
        int colon = agent.indexOf(':');
        String token = (colon < 0 ? agent : agent.substring(0, colon)).trim();
        String phone = colon < 0 ? "" : agent.substring(colon + 1).trim();
        if (!salespeople.contains(phone)) return commReply(500, "not a registered salesperson", null, null);
        if (!token.isEmpty() && !token.equals(tokens.get(phone))) return commReply(401, "invalid token", null, null);
        String issued = tokens.computeIfAbsent(phone, k -> UUID.randomUUID().toString().replace("-", ""));
        try {
            return commReply(200, null, issued, operation(Objects.toString(h.getFirst("X_TOS"), ""), p, files, phone));
        } catch (Fail f) {
            if (f.code == 400) return commReply(200, null, issued, new JSONObject().put("code", 400));
            return commReply(f.code, f.getMessage(), issued, null);
        }
    }

    private static Reply commReply(int code, String message, String token, JSONObject extra) throws JSONException {
        JSONObject body = new JSONObject().put("code", code);
        for (Iterator<String> it = extra == null ? null : extra.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            body.put(k, extra.get(k));
        }
        Reply r = new Reply(200, JSON, body.toString());
        r.headers().put("x-status", message == null ? String.valueOf(code) : code + ":" + message);
        if (token != null) r.headers().put("x-token", token);
        return r;
    }

    private static JSONObject operation(String tos, Map<String, String> p, List<byte[]> files, String phone)
            throws Fail, JSONException {
        JSONObject out = new JSONObject();
        switch (tos) {
            case "CATE_LIST" -> out.put("cate1", categories.getJSONArray("cate1")).put("cate2", categories.getJSONArray("cate2"));
            case "GOODS_LIST" -> {
                int c1 = num(p.get("cate_01"), 0), c2 = num(p.get("cate_02"), 0);
                JSONArray list = new JSONArray();
                for (JSONObject s : shops.values()) {
                    if (c1 != 0 && s.optInt("cate_01") != c1 || c2 != 0 && s.optInt("cate_02") != c2) continue;
                    JSONObject item = new JSONObject();
                    for (String k : LIST_KEYS) item.put(k, s.get(k));
                    list.put(item.put("img_path", imagePath(s)));
                }
                out.put("list", list);
            }
            case "GOODS_INFO" -> out.put("goods", new JSONObject(shopOf(p).toString()));
            case "REG_GOODS" -> {
                if (p.getOrDefault("store_name", "").isBlank()) throw new Fail(400, "missing field");
                JSONObject s = new JSONObject();
                for (String k : KEYS) s.put(k, "");
                int id = shops.isEmpty() ? 1 : shops.lastKey() + 1;
                s.put("id", id).put("cate_01", num(p.get("cate_01"), 0)).put("cate_02", num(p.get("cate_02"), 0));
                for (String k : TEXT) s.put(k, p.getOrDefault(k, ""));
                String now = LocalDateTime.now().format(TIME);
                s.put("reg_date", now).put("edit_date", now).put("admin_id", phone).put("imgs", new JSONArray());
                shops.put(id, s);
                out.put("insertedID", id);
            }
            case "EDIT_GOODS" -> {
                JSONObject s = shopOf(p);
                for (String k : new String[] {"cate_01", "cate_02"}) if (p.containsKey(k)) s.put(k, num(p.get(k), 0));
                for (String k : TEXT) if (p.containsKey(k)) s.put(k, p.get(k));
                s.put("edit_date", LocalDateTime.now().format(TIME));
                if (p.containsKey("image_order")) {
                    JSONArray old = s.getJSONArray("imgs"), imgs = new JSONArray();
                    Set<String> order = new LinkedHashSet<>();
                    for (String id : p.get("image_order").split(":")) if (!id.isBlank()) order.add(id.trim());
                    for (String id : order) {
                        for (int i = 0; i < old.length(); i++) if (old.getJSONObject(i).getString("id").equals(id)) imgs.put(old.get(i));
                    }
                    for (int i = 0; i < old.length(); i++) if (!order.contains(old.getJSONObject(i).getString("id"))) imgs.put(old.get(i));
                    s.put("imgs", imgs);
                }
                if (p.containsKey("logo_id")) s.put("logo_id", p.get("logo_id").trim());
            }
            case "DEL_GOODS_IMG" -> {
                String id = required(p, "id");
                for (JSONObject s : shops.values()) {
                    JSONArray imgs = s.getJSONArray("imgs");
                    for (int i = 0; i < imgs.length(); i++) {
                        if (!imgs.getJSONObject(i).getString("id").equals(id)) continue;
                        imgs.remove(i);
                        images.remove(Integer.valueOf(id));
                        if (id.equals(s.optString("logo_id"))) s.put("logo_id", "");
                        return out;
                    }
                }
                throw new Fail(404, "no such image");
            }
            case "ADD_GOODS_IMG" -> {
                JSONObject s = shopOf(p);
                if (files.isEmpty()) throw new Fail(400, "missing field");
                for (byte[] f : files) addImage(s.getJSONArray("imgs"), f);
                out.put("productID", String.valueOf(s.getInt("id")));
            }
            default -> throw new Fail(400, "unknown operation");
        }
        return out;
    }

    private static String required(Map<String, String> p, String key) throws Fail {
        String v = p.get(key);
        if (v == null || v.isBlank()) throw new Fail(400, "missing field");
        return v.trim();
    }

    private static JSONObject shopOf(Map<String, String> p) throws Fail {
        JSONObject s = shops.get(num(required(p, "id"), -1));
        if (s == null) throw new Fail(404, "no such shop");
        return s;
    }

    /** Stores bytes as a new image, appends {id, path} to imgs and returns the new id. */
    private static String addImage(JSONArray imgs, byte[] bytes) throws JSONException {
        int id = nextImageId++;
        images.put(id, bytes);
        imgs.put(new JSONObject().put("id", String.valueOf(id)).put("path", IMG_URL + id));
        return String.valueOf(id);
    }

    private static String imagePath(JSONObject s) throws JSONException {
        JSONArray imgs = s.getJSONArray("imgs");
        for (int i = 0; i < imgs.length(); i++) {
            if (imgs.getJSONObject(i).getString("id").equals(s.optString("logo_id"))) return imgs.getJSONObject(i).getString("path");
        }
        return imgs.length() > 0 ? imgs.getJSONObject(0).getString("path") : "";
    }

    private static Reply image(String id) {
        byte[] b = images.get(num(id, -1));
        if (b == null) return new Reply(404, "text/plain; charset=utf-8", "no such image");
        boolean png = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        return new Reply(200, png ? "image/png" : "image/jpeg", b, new LinkedHashMap<>());
    }

    // ---- map service and app store ----

    private static Reply address(HttpExchange ex) throws JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any header starting with KakaoAK passes here, whereas the real address search also
        // checks the key that follows and refuses an unknown one.
        if (auth == null || !auth.startsWith("KakaoAK")) {
            return new Reply(401, JSON, new JSONObject().put("errorType", "AccessDeniedError")
                .put("message", "cannot find appkey").toString());
        }
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String query = q.getOrDefault("query", "").trim();
        // Page and size have no upper limit here, unlike the real address search, which accepts
        // size only up to 30 and page only up to 45.
        int page = Math.max(1, num(q.get("page"), 1)), size = Math.max(1, num(q.get("size"), 10));
        List<Object> hits = new ArrayList<>();
        for (int i = 0; i < addresses.length(); i++) {
            // This is a plain substring test on address_name, whereas the real search parses the
            // query as an address, so which addresses match can differ.
            if (addresses.getJSONObject(i).getString("address_name").contains(query)) hits.add(addresses.get(i));
        }
        int from = Math.min(hits.size(), (page - 1) * size), to = Math.min(hits.size(), from + size);
        JSONObject meta = new JSONObject().put("total_count", hits.size()).put("pageable_count", hits.size())
            .put("is_end", to >= hits.size());
        return new Reply(200, JSON, new JSONObject().put("documents", new JSONArray(hits.subList(from, to)))
            .put("meta", meta).toString());
    }

    private static Reply store(HttpExchange ex) {
        String pkg = form(ex.getRequestURI().getRawQuery()).get("id");
        String version = pkg == null ? null : versions.getProperty(pkg);
        if (version == null) return new Reply(404, HTML, "<!DOCTYPE html><html><body><h1>Not Found</h1></body></html>");
        return new Reply(200, HTML, "<!DOCTYPE html><html><head><title>" + pkg + "</title></head><body>"
            + "<div>Current Version</div><div itemprop=\"softwareVersion\"> " + version + " </div></body></html>");
    }

    // ---- parsing ----

    private static int num(String s, int fallback) {
        try {
            return s == null || s.isBlank() ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            m.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A parameter such as boundary=..., name="..." or filename="..." from a header value. */
    private static String param(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /** Text parts go into p; file parts named image... go into files. */
    private static void multipart(byte[] b, String type, Map<String, String> p, List<byte[]> files) {
        String boundary = param(type, "boundary");
        if (boundary == null) return;
        byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        int at = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (at >= 0) {
            int start = at + delim.length - 2;
            if (start + 1 >= b.length || b[start] == '-' && b[start + 1] == '-') return;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(b, delim, headEnd + 4);
            if (next < 0) return;
            String disposition = "";
            for (String line : new String(b, start, headEnd - start, UTF_8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) disposition = line.substring(20);
            }
            String name = param(disposition, "name"), filename = param(disposition, "filename");
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, next);
            if (filename != null && name != null && name.startsWith("image") && data.length > 0) files.add(data);
            else if (filename == null && name != null) p.put(name, new String(data, UTF_8));
            at = next + 2;
        }
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
