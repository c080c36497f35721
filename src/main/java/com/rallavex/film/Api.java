/*
 * Sends a GET to one backend endpoint, with the caller's query string appended as is, and checks
 * the {code,msg,data} envelope before returning the data object. Results are kept in a shared
 * access-ordered map keyed by the exact query string. A repeated query is answered from that map
 * without a network call until it is evicted.
 */
package com.rallavex.film;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 影视API客户端
 * GET api.php?act=...，响应 {code,msg,data}，带轻量内存缓存。
 */
public final class Api {

    /**
     * Can be overridden with the rallavex.api system property; the query is appended after a
     * question mark.
     */
    public static final String BASE = System.getProperty("rallavex.api", "https://backend.example/api.php");

    /** 简单LRU缓存：最多保留24条结果 */
    private static final Map<String, JSONObject> CACHE = new LinkedHashMap<String, JSONObject>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
            return size() > 24;
        }
    };

    private Api() {}

    /**
     * The lock is held only for the lookup and the insert, not during the request. A body whose
     * code is missing or nonzero becomes an exception carrying msg, and a null data object is
     * returned but never cached.
     */
    public static JSONObject data(String query) throws Exception {
        synchronized (CACHE) {
            JSONObject cached = CACHE.get(query);
            if (cached != null) return cached;
        }
        String endpoint = BASE + ((query == null || query.isEmpty()) ? "" : ("?" + query));
        URL url = new URL(endpoint);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("User-Agent", "RallaVexFilm/2.0 (Android)");
        conn.setRequestProperty("Accept", "application/json");
        String body;
        try {
            int code = conn.getResponseCode();
            // Non-2xx bodies are still read, so the server's msg can reach the caller.
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            body = read(in);
        } finally {
            conn.disconnect();
        }

        JSONObject root = new JSONObject(body);
        if (root.optInt("code", -1) != 0) {
            throw new Exception(root.optString("msg", "接口返回错误"));
        }
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            synchronized (CACHE) { CACHE.put(query, data); }
        }
        return data;
    }

    public static String enc(String s) {
        // Returns an empty string if encoding throws.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    private static String read(InputStream in) throws Exception {
        // With no stream the body is an empty object, which then fails the code check and raises
        // the default message.
        if (in == null) return "{}";
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }
}
