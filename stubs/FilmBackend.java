/*
 * Stand-in for RallaVex Film's backend (api.php) and the player's site (hls.php, posters, episode
 * media), which can't be reached from here. It serves the catalogue file stubs/catalogue.json over
 * the JDK's own HTTP server on loopback. The port (system property standin.port) and the catalogue
 * (standin.catalogue) can be set; addresses in the catalogue resolve against the stand-in's own.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilmBackend {

    /** Every request path with its query, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final String base;
    private final HttpServer server;
    private final Path dir;
    private final JSONArray cats;
    private final List<JSONObject> videos = new ArrayList<>();
    private static final Comparator<JSONObject> MOST_HITS = Comparator.comparingInt(v -> -v.optInt("hits"));

    public FilmBackend(int port, Path catalogue) throws Exception {
        dir = catalogue.toAbsolutePath().getParent();
        JSONObject root = new JSONObject(new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8));
        cats = root.getJSONArray("cats");
        JSONArray vs = root.getJSONArray("videos");
        for (int i = 0; i < vs.length(); i++) videos.add(vs.getJSONObject(i));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the configured port and catalogue. */
    public static FilmBackend start() throws Exception {
        return new FilmBackend(Integer.getInteger("standin.port", 18731),
                Paths.get(System.getProperty("standin.catalogue", "stubs/catalogue.json")));
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> q = params(query);
        try {
            if (path.equals("/api.php")) {
                send(ex, 200, "application/json; charset=utf-8", api(q).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/hls.php")) {
                send(ex, 200, "application/vnd.apple.mpegurl", hls(q.get("u"), Double.parseDouble(q.getOrDefault("s", "0"))));
            } else if (path.startsWith("/poster/")) {
                send(ex, 200, "image/png", Files.readAllBytes(dir.resolve("poster.png")));
            } else if (path.startsWith("/media/") && Files.isRegularFile(dir.resolve(path.substring(1)))) {
                String type = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t";
                send(ex, 200, type, Files.readAllBytes(dir.resolve(path.substring(1))));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(Map<String, String> q) throws Exception {
        String act = q.getOrDefault("act", "");
        JSONObject data = new JSONObject();
        List<JSONObject> list = new ArrayList<>(videos);
        switch (act) {
            case "cats":
                return ok(data.put("cats", cats));
            case "filters":
                TreeSet<Integer> years = new TreeSet<>(Comparator.reverseOrder());
                for (JSONObject v : videos) years.add(v.optInt("year"));
                return ok(data.put("years", new JSONArray(years)));
            case "detail":
                for (JSONObject v : videos) {
                    if (String.valueOf(v.optInt("id")).equals(q.get("id"))) data.put("video", video(v, true));
                }
                return ok(data);
            case "list":
                int cat = Integer.parseInt(q.getOrDefault("cat", "0"));
                if (cat != 0) list.removeIf(v -> v.optInt("cat") != cat);
                // The catalogue lists videos in the order they were added, so "new" is the reverse.
                String by = q.getOrDefault("by", "new");
                if (by.equals("new")) Collections.reverse(list);
                else if (by.equals("hot")) list.sort(MOST_HITS);
                else if (by.equals("score")) list.sort(Comparator.comparingDouble((JSONObject v) -> -v.optDouble("score")));
                return ok(page(list, q, data));
            case "rank":
                list.sort(MOST_HITS);
                return ok(page(list, q, data));
            case "search":
                String wd = q.getOrDefault("wd", "").toLowerCase();
                String year = q.get("year");
                list.removeIf(v -> !(v.optString("name") + "\n" + v.optString("sub_name")).toLowerCase().contains(wd)
                        || (year != null && !year.equals(String.valueOf(v.optInt("year")))));
                return ok(page(list, q, data));
            default:
                return new JSONObject().put("code", 1).put("msg", "未知的 act：" + act);
        }
    }

    private JSONObject page(List<JSONObject> list, Map<String, String> q, JSONObject data) throws Exception {
        int per = Integer.parseInt(q.getOrDefault("per", "20"));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(list.size(), page * per); i++) out.put(video(list.get(i), false));
        return data.put("list", out).put("total", list.size()).put("page", page)
                .put("pages", Math.max(1, (list.size() + per - 1) / per));
    }

    /** A video as the app reads it: cat_name from its category, addresses made absolute. */
    private JSONObject video(JSONObject v, boolean detail) throws Exception {
        JSONObject o = new JSONObject(v.toString());
        o.remove("sources");
        if (!detail) { o.remove("director"); o.remove("actor"); o.remove("content"); o.remove("blurb"); }
        for (int i = 0; i < cats.length(); i++) {
            if (cats.getJSONObject(i).getInt("id") == v.optInt("cat")) o.put("cat_name", cats.getJSONObject(i).getString("name"));
        }
        o.put("pic", absolute(v.optString("pic")));
        if (detail) {
            JSONArray sources = new JSONArray(v.getJSONArray("sources").toString());
            for (int s = 0; s < sources.length(); s++) {
                JSONArray eps = sources.getJSONObject(s).getJSONArray("episodes");
                for (int e = 0; e < eps.length(); e++) {
                    JSONObject ep = eps.getJSONObject(e);
                    if (!ep.getString("url").isEmpty()) ep.put("url", absolute(ep.getString("url")));
                }
            }
            o.put("sources", sources);
        }
        return o;
    }

    private String absolute(String address) throws Exception { return new URL(new URL(base), address).toString(); }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
    }

    /** The HLS playlist at u without the segments that start in its first s seconds; addresses absolute. */
    private static byte[] hls(String u, double s) throws Exception {
        URL playlist = new URL(u);
        String text;
        try (InputStream in = playlist.openStream()) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        StringBuilder out = new StringBuilder();
        double start = 0, duration = 0;
        String extinf = null;
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("#EXTINF:")) {
                extinf = line;
                duration = Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (start >= s) out.append(extinf).append('\n').append(new URL(playlist, line)).append('\n');
                start += duration;
            } else {
                out.append(line).append('\n');
            }
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
