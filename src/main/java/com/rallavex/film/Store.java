/*
 * Keeps favorites, watch history, search history, per-video resume positions and two switches in
 * one private SharedPreferences file. The three lists are JSON arrays stored as strings under
 * fixed keys. Each change reads the whole array, builds a new one and writes it back with apply.
 * Favorites and history put the newest entry first and keep one entry per video id; history is
 * capped at 60 entries and searches at 10. clearAll wipes every key, settings included.
 */
package com.rallavex.film;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地存储：收藏、播放历史、搜索历史、续播进度。SharedPreferences + JSON。 */
public final class Store {

    private static final String NAME = "rallavex_store";
    private static final int MAX_HISTORY = 60;
    private static final int MAX_SEARCH = 10;

    private Store() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static JSONArray arr(Context c, String key) {
        // A missing key reads as "[]" and unparsable text gives an empty array, so callers never
        // see a parse failure.
        try { return new JSONArray(sp(c).getString(key, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    private static void save(Context c, String key, JSONArray a) {
        sp(c).edit().putString(key, a.toString()).apply();
    }

    /* ===== 收藏 ===== */
    public static JSONArray favorites(Context c) { return arr(c, "fav"); }

    public static boolean isFavorite(Context c, int videoId) {
        JSONArray a = favorites(c);
        // Entries that are not objects are skipped.
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null && a.optJSONObject(i).optInt("id") == videoId) return true;
        return false;
    }

    /** 切换收藏状态；返回新状态（true=已收藏） */
    public static boolean toggleFavorite(Context c, VideoItem v) {
        JSONArray a = favorites(c);
        JSONArray out = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Every entry with this id is dropped; if any matched, the call acts as unfavorite.
            if (o != null && o.optInt("id") == v.id) { removed = true; continue; }
            out.put(o);
        }
        if (!removed) {
            // 新收藏放最前
            JSONArray neu = new JSONArray();
            neu.put(v.toJson());
            for (int i = 0; i < out.length(); i++) neu.put(out.opt(i));
            out = neu;
        }
        save(c, "fav", out);
        return !removed;
    }

    /* ===== 历史 ===== */
    public static JSONArray history(Context c) { return arr(c, "history"); }

    public static void addHistory(Context c, VideoItem v) {
        JSONArray a = history(c);
        JSONArray out = new JSONArray();
        JSONObject neu = v.toJson();
        // The seen field records the time of this call in milliseconds.
        try { neu.put("seen", System.currentTimeMillis()); } catch (Exception ignored) {}
        out.put(neu);
        // The new entry takes the first slot, so at most 59 older ones survive. An older entry
        // with the same id is dropped, which moves that video to the front.
        for (int i = 0; i < a.length() && out.length() < MAX_HISTORY; i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optInt("id") != v.id) out.put(o);
        }
        save(c, "history", out);
    }

    /* ===== 搜索历史 ===== */
    public static List<String> searches(Context c) {
        List<String> out = new ArrayList<>();
        JSONArray a = arr(c, "search");
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    public static void addSearch(Context c, String kw) {
        kw = kw == null ? "" : kw.trim();
        if (kw.isEmpty()) return;
        List<String> l = searches(c);
        // Removing an equal earlier entry moves a repeated keyword to the front instead of
        // duplicating it.
        l.remove(kw);
        l.add(0, kw);
        JSONArray out = new JSONArray();
        // Only the first 10 are written, which drops the oldest.
        for (int i = 0; i < l.size() && i < MAX_SEARCH; i++) out.put(l.get(i));
        save(c, "search", out);
    }

    /* ===== 续播进度：按视频 id + 字符串哈希存取 ===== */
    public static void saveResume(Context c, int videoId, String fileUrl, long seconds) {
        // The key joins the video id with the absolute hash of the file URL, such as
        // pos_12_<hash>, so different file URLs of one video keep separate positions.
        sp(c).edit().putLong("pos_" + videoId + "_" + Math.abs(fileUrl.hashCode()), seconds).apply();
    }

    public static long resume(Context c, int videoId, String fileUrl) {
        // Returns 0 when nothing was saved for this id and URL.
        return sp(c).getLong("pos_" + videoId + "_" + Math.abs(fileUrl.hashCode()), 0L);
    }

    /* ===== 开关 ===== */
    public static boolean adMaskOn(Context c) { return sp(c).getBoolean("admask", true); }
    public static void setAdMask(Context c, boolean on) { sp(c).edit().putBoolean("admask", on).apply(); }

    /**
     * Both switches default to on until set.
     */
    public static boolean autoNextOn(Context c) { return sp(c).getBoolean("autonext", true); }
    public static void setAutoNext(Context c, boolean on) { sp(c).edit().putBoolean("autonext", on).apply(); }

    /** 彻底清空所有本地数据（收藏/历史/搜索/进度/设置） */
    public static void clearAll(Context c) { sp(c).edit().clear().apply(); }
}
