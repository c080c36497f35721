/*
 * Holds one video's fields parsed from an API list entry. It turns them into a reduced JSON for
 * storage, a compact meta line and a spoken description.
 */
package com.rallavex.film;

import org.json.JSONObject;

/** 视频条目基础字段（列表/搜索/榜单/历史/收藏共用）。对应 API 的 list[] 项。 */
public class VideoItem {
    public int id;
    public String name = "";
    public String subName = "";
    public String pic = "";
    public int year;
    public String area = "";
    public String remarks = "";   // 状态备注
    public double score;          // 评分，0=无
    public String tags = "";      // 标签 逗号分隔
    public String catName = "";   // 大类
    public int serial;            // 连载标记
    public int hits;              // 榜单播放量

    /**
     * Missing keys become 0 or empty strings, so later isEmpty and greater-than-zero checks need
     * no null guard.
     */
    public static VideoItem from(JSONObject o) {
        VideoItem v = new VideoItem();
        v.id = o.optInt("id");
        v.name = o.optString("name");
        v.subName = o.optString("sub_name");
        v.pic = o.optString("pic");
        v.year = o.optInt("year");
        v.area = o.optString("area");
        v.remarks = o.optString("remarks");
        v.score = o.optDouble("score", 0);
        v.tags = o.optString("tags");
        v.catName = o.optString("cat_name");
        v.serial = o.optInt("serial");
        v.hits = o.optInt("hits");
        return v;
    }

    /** 用于收藏/历史持久化的精简 JSON */
    public JSONObject toJson() {
        // Only a subset is stored: sub_name and hits are left out.
        JSONObject o = new JSONObject();
        try {
            o.put("id", id); o.put("name", name); o.put("pic", pic);
            o.put("year", year); o.put("area", area); o.put("remarks", remarks);
            o.put("score", score); o.put("tags", tags); o.put("cat_name", catName);
            o.put("serial", serial);
        } catch (Exception ignored) {}
        return o;
    }

    /** 网格项第二行：类型 · 年份 · 状态 */
    public String metaLine() {
        StringBuilder sb = new StringBuilder();
        if (!catName.isEmpty()) sb.append(catName).append(" · ");
        if (year > 0) sb.append(year).append(" · ");
        if (!remarks.isEmpty()) sb.append(remarks);
        String s = sb.toString();
        // Drops the trailing separator when remarks is empty; category "电影" and year 2020 with no
        // remarks give "电影 · 2020".
        if (s.endsWith(" · ")) s = s.substring(0, s.length() - 3);
        return s;
    }

    /** 给朗读器/contentDescription 用的完整顺口话 */
    public String spoken() {
        // The name always leads, and each present part follows after a Chinese comma: category,
        // then "2020年", then remarks, then "评分8.5" when the score is positive.
        StringBuilder sb = new StringBuilder(name);
        if (!catName.isEmpty()) sb.append("，").append(catName);
        if (year > 0) sb.append("，").append(year).append("年");
        if (!remarks.isEmpty()) sb.append("，").append(remarks);
        if (score > 0) sb.append("，评分").append(score);
        return sb.toString();
    }
}
