/*
 * Shows one video's details: the full record is fetched off the main thread, turned into display
 * strings and per-source episode lists, then handed to the main thread in one posted block that
 * fills the views. Playback sources are kept as three index-aligned lists, and the episodes of the
 * selected source are shown in pages of 30. Source chips change the selected source and reset the
 * page to the first one. Play actions launch PlayerActivity with the full episode list of the
 * current source and record history through Store. The favorite button and the favorite label are
 * also handled through Store.
 */
package com.rallavex.film;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {

    private final Handler main = new Handler(Looper.getMainLooper());

    private ImageView cover;
    private TextView titleView, metaView, tagsView, contentView, pageInfo;
    private Button favBtn, expandBtn, prevPage, nextPage;
    private LinearLayout sourceRow, epRow;

    /**
     * Starts with only the id and name from the intent so the title can show at once; load
     * replaces it with the parsed record.
     */
    private VideoItem video = new VideoItem();
    private final List<String> sourceNames = new ArrayList<>();
    /**
     * Index-aligned with sourceNames: entry s holds source s's episode names, and the list at the
     * same index in sourceEpUrls holds their URLs in the same order.
     */
    private final List<List<String>> sourceEpNames = new ArrayList<>();
    private final List<List<String>> sourceEpUrls = new ArrayList<>();
    /**
     * Zero-based index into the three source lists; epPage is the zero-based page of PAGE_SIZE
     * episodes.
     */
    private int sourceIndex = 0;
    private int epPage = 0;
    private static final int PAGE_SIZE = 30;
    private boolean expanded = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_detail);
        cover = findViewById(R.id.cover);
        titleView = findViewById(R.id.title);
        metaView = findViewById(R.id.meta);
        tagsView = findViewById(R.id.tags);
        contentView = findViewById(R.id.content);
        favBtn = findViewById(R.id.favBtn);
        expandBtn = findViewById(R.id.expandBtn);
        sourceRow = findViewById(R.id.sourceRow);
        epRow = findViewById(R.id.epRow);
        pageInfo = findViewById(R.id.pageInfo);
        prevPage = findViewById(R.id.prevPage);
        nextPage = findViewById(R.id.nextPage);

        // A missing extra gives id 0, which also keeps onResume from querying favorites.
        int id = getIntent().getIntExtra("id", 0);
        String name = getIntent().getStringExtra("name");
        video.id = id;
        video.name = name == null ? "" : name;
        titleView.setText(video.name);
        metaView.setText("正在加载…");

        expandBtn.setOnClickListener(v -> {
            expanded = !expanded;
            contentView.setMaxLines(expanded ? 1000 : 5);
            expandBtn.setText(expanded ? "收起" : "展开全文");
        });
        // Paging is clamped here as well as by the buttons' enabled state.
        prevPage.setOnClickListener(v -> { if (epPage > 0) { epPage--; renderEpisodes(); } });
        nextPage.setOnClickListener(v -> {
            // Moves on only if episodes remain past the current page: with 65 episodes, page 1
            // passes (60 < 65) and shows 60–64, and page 2 stops (90 is not below 65).
            if ((epPage + 1) * PAGE_SIZE < currentEpCount()) { epPage++; renderEpisodes(); }
        });
        // Plays the first episode of the selected source.
        findViewById(R.id.playBtn).setOnClickListener(v -> play(0));
        favBtn.setOnClickListener(v -> toggleFav());

        load(id);
    }

    private void toggleFav() {
        boolean now = Store.toggleFavorite(this, video);
        favBtn.setText(now ? "已收藏" : "收藏");
        Toast.makeText(this, now ? "已加入收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
    }

    private int currentEpCount() {
        // Returns 0 before any data arrives and when there are no sources, so paging and play need
        // no separate null checks.
        if (sourceIndex >= sourceEpUrls.size()) return 0;
        return sourceEpUrls.get(sourceIndex).size();
    }

    /**
     * Api.data blocks on the network, so it runs on a new thread, and every view change is posted
     * to the main handler.
     */
    private void load(int id) {
        new Thread(() -> {
            try {
                JSONObject data = Api.data("act=detail&id=" + id);
                JSONObject v = data.optJSONObject("video");
                if (v == null) throw new Exception("影片不存在");
                video = VideoItem.from(v);
                // Keeps the requested id rather than whatever VideoItem.from set, so favorites and
                // history use the id the screen was opened with.
                video.id = id;

                StringBuilder meta = new StringBuilder();
                if (!video.catName.isEmpty()) meta.append(video.catName).append(" · ");
                if (video.year > 0) meta.append(video.year).append(" · ");
                if (!video.area.isEmpty()) meta.append(video.area).append(" · ");
                if (!video.remarks.isEmpty()) meta.append(video.remarks);
                // Strips a trailing separator: if area and remarks are empty, "电影 · 2020 · "
                // becomes "电影 · 2020".
                String metaStr = meta.toString().replaceAll(" ?· $", "");
                if (video.score > 0) metaStr += " · 评分 " + video.score;
                String director = v.optString("director");
                String actor = v.optString("actor");
                String full = metaStr
                        + (director.isEmpty() ? "" : "\n导演：" + director)
                        + (actor.isEmpty() ? "" : "\n主演：" + actor);

                String tagsStr = video.tags.replace(",", " / ");
                // The content field is HTML; it is reduced to plain text before display.
                String content = Html.fromHtml(v.optString("content")).toString().trim();
                String blurb = v.optString("blurb");

                JSONArray sources = v.optJSONArray("sources");
                // Filled here and handed to the main thread, which alone reads the fields.
                List<String> newNames = new ArrayList<>();
                // The names and URLs of one source are added in pairs, so both inner lists always
                // have the same length.
                List<List<String>> newEpNames = new ArrayList<>(), newEpUrls = new ArrayList<>();
                if (sources != null) {
                    for (int s = 0; s < sources.length(); s++) {
                        JSONObject src = sources.optJSONObject(s);
                        if (src == null) continue;
                        List<String> names = new ArrayList<>();
                        List<String> urls = new ArrayList<>();
                        JSONArray eps = src.optJSONArray("episodes");
                        if (eps != null) {
                            for (int e = 0; e < eps.length(); e++) {
                                JSONObject ep = eps.optJSONObject(e);
                                String u = ep.optString("url");
                                // Episodes without a URL are skipped, but the fallback name counts
                                // raw positions: a nameless third entry becomes "第3集" even if an
                                // earlier one was skipped.
                                if (u.isEmpty()) continue;
                                names.add(ep.optString("name", "第" + (e + 1) + "集"));
                                urls.add(u);
                            }
                        }
                        // A source with no usable episodes is still added, with empty lists, so
                        // choosing it shows the empty message.
                        newNames.add(src.optString("name", "线路" + (s + 1)));
                        newEpNames.add(names);
                        newEpUrls.add(urls);
                    }
                }

                main.post(() -> {
                    sourceNames.clear(); sourceEpNames.clear(); sourceEpUrls.clear();
                    // The lists are replaced in one step on the main thread, so rendering never
                    // sees a partly built source set.
                    sourceNames.addAll(newNames); sourceEpNames.addAll(newEpNames); sourceEpUrls.addAll(newEpUrls);
                    titleView.setText(video.name);
                    metaView.setText(full);
                    tagsView.setText(tagsStr);
                    tagsView.setVisibility(tagsStr.isEmpty() ? View.GONE : View.VISIBLE);
                    String desc = content.isEmpty() ? (blurb.isEmpty() ? "暂无简介" : blurb) : content;
                    contentView.setText(desc);
                    // Whether the button shows depends on the length of content only, even when
                    // the blurb is displayed instead.
                    if (content.length() < 160) expandBtn.setVisibility(View.GONE);
                    ImageLoader.load(cover, video.pic);
                    favBtn.setText(Store.isFavorite(this, video.id) ? "已收藏" : "收藏");
                    buildSourceChips();
                    // Rendering starts again from the first page of the selected source.
                    epPage = 0;
                    renderEpisodes();
                });
            } catch (Exception e) {
                // The message is read here so the posted block only touches views.
                String msg = e.getMessage();
                main.post(() -> {
                    metaView.setText("加载失败：" + msg);
                    Toast.makeText(this, "详情加载失败，返回重试", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Rebuilds every chip on each change so the orange highlight follows sourceIndex. The row is
     * hidden when there are zero or one sources, since there is nothing to switch.
     */
    private void buildSourceChips() {
        sourceRow.removeAllViews();
        if (sourceNames.size() <= 1) { sourceRow.setVisibility(View.GONE); return; }
        sourceRow.setVisibility(View.VISIBLE);
        for (int i = 0; i < sourceNames.size(); i++) {
            Button chip = new Button(this);
            chip.setText(sourceNames.get(i));
            chip.setAllCaps(false);
            chip.setTextSize(14);
            chip.setContentDescription("切换播放线路：" + sourceNames.get(i));
            chip.setTextColor(Color.parseColor(i == sourceIndex ? "#FFB03A" : "#9AA3AF"));
            final int idx = i;
            chip.setOnClickListener(v -> { sourceIndex = idx; epPage = 0; buildSourceChips(); renderEpisodes(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = 6;
            chip.setLayoutParams(lp);
            sourceRow.addView(chip);
        }
    }

    /**
     * Draws the slice [start, end) of the current source. With 65 episodes on page 2, start is 60
     * and end is 65.
     */
    private void renderEpisodes() {
        epRow.removeAllViews();
        int total = currentEpCount();
        if (total == 0) {
            TextView empty = new TextView(this);
            empty.setText("这部片暂无可用播放地址");
            epRow.addView(empty);
            pageInfo.setText("");
            prevPage.setEnabled(false); nextPage.setEnabled(false);
            return;
        }
        int start = epPage * PAGE_SIZE, end = Math.min(total, start + PAGE_SIZE);
        for (int i = start; i < end; i++) {
            Button ep = new Button(this);
            ep.setText(sourceEpNames.get(sourceIndex).get(i));
            ep.setAllCaps(false);
            ep.setTextSize(13);
            ep.setContentDescription("播放第 " + (i + 1) + " 集 " + sourceEpNames.get(sourceIndex).get(i));
            ep.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = 6;
            ep.setLayoutParams(lp);
            final int idx = i;
            ep.setOnClickListener(v -> play(idx));
            epRow.addView(ep);
        }
        // Group count is a ceiling division: (65 − 1) / 30 + 1 = 3.
        pageInfo.setText("共 " + total + " 集 · 第 " + (epPage + 1) + "/" + ((total - 1) / PAGE_SIZE + 1) + " 组");
        prevPage.setEnabled(epPage > 0);
        nextPage.setEnabled(end < total);
    }

    private void play(int idx) {
        int total = currentEpCount();
        if (total == 0) { Toast.makeText(this, "这部片子暂无播放地址", Toast.LENGTH_SHORT).show(); return; }
        // Clamps the index into [0, total − 1], so a stale index still opens a valid episode.
        if (idx < 0) idx = 0; if (idx >= total) idx = total - 1;
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("videoId", video.id);
        i.putExtra("title", video.name);
        // The whole list of the current source is passed, not one URL, along with the chosen
        // index.
        i.putExtra("urls", sourceEpUrls.get(sourceIndex).toArray(new String[0]));
        i.putExtra("names", sourceEpNames.get(sourceIndex).toArray(new String[0]));
        i.putExtra("index", idx);
        // History is recorded before the player starts.
        Store.addHistory(this, video);
        startActivity(i);
    }

    /**
     * Re-reads the favorite state each time the screen returns to the foreground.
     */
    @Override protected void onResume() {
        super.onResume();
        if (favBtn != null && video.id > 0)
            favBtn.setText(Store.isFavorite(this, video.id) ? "已收藏" : "收藏");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops the posts already queued, so a result waiting in the queue does not update views
        // of a destroyed screen.
        main.removeCallbacksAndMessages(null);
    }
}
