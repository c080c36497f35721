/*
 * Runs the home screen: a hot-ranking row, category and sort chips, and a two-column grid of
 * videos loaded page by page from the list query. Each request runs on its own thread and posts
 * its result to the main handler, checking that the fragment is still added. For the grid, loadSeq
 * numbers every load so only the newest result is applied, and loading blocks appends while a
 * request is running. Choosing a chip or pulling to refresh reloads page 1. Scrolling near the end
 * appends the next page.
 */
package com.rallavex.film;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Parallel to SORT_KEY: label i is shown, and key i is sent as the by parameter.
     */
    private static final String[] SORT_LABEL = {"最新", "最热", "评分", "最旧"};
    private static final String[] SORT_KEY = {"new", "hot", "score", "old"};

    private final Handler main = new Handler(Looper.getMainLooper());

    private LinearLayout hotRow, catRow, sortRow;
    private RecyclerView recycler;
    private SwipeRefreshLayout refresh;
    private TextView statusText;

    private VideoAdapter adapter;
    /**
     * Current filters sent with each list request; cat 0 is the "全部" chip.
     */
    private String by = "new";
    private int cat = 0;
    /**
     * page is the last page shown; pages is the total from the server, kept at least 1 so the
     * append check has a bound.
     */
    private int page = 1, pages = 1;
    /**
     * Read and written only on the main thread; while it is set, no page is appended.
     */
    private boolean loading = false;
    /** The number of the latest load, on the main thread; only its result is shown. */
    private int loadSeq = 0;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        hotRow = v.findViewById(R.id.hotRow);
        catRow = v.findViewById(R.id.catRow);
        sortRow = v.findViewById(R.id.sortRow);
        recycler = v.findViewById(R.id.recycler);
        refresh = v.findViewById(R.id.refresh);
        statusText = v.findViewById(R.id.statusText);

        adapter = new VideoAdapter(this::openDetail);
        recycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recycler.setAdapter(adapter);

        v.findViewById(R.id.searchBtn).setOnClickListener(x ->
                startActivity(new Intent(getContext(), SearchActivity.class)));

        // 滚动到接近底部自动加载下一页
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls can start an append.
                if (dy <= 0) return;
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                int last = lm.findLastVisibleItemPosition();
                // Appends when the last visible item is within five of the end: with 36 items,
                // position 31 or later requests page + 1 if more pages exist.
                if (last >= adapter.size() - 5 && page < pages && !loading) load(page + 1, true);
            }
        });

        refresh.setColorSchemeColors(Color.parseColor("#FF6A3D"), Color.parseColor("#FFB03A"));
        // Refresh replaces the list from page 1 and also reloads the ranking and categories.
        refresh.setOnRefreshListener(() -> { load(1, false); loadHot(); loadCategories(); });

        // Sort chips are created here so that updateChips, run after categories arrive, can color
        // them.
        buildSortChips();
        loadCategories();
        loadHot();
        load(1, false);
        return v;
    }

    private void openDetail(VideoItem item) {
        Intent i = new Intent(getContext(), DetailActivity.class);
        i.putExtra("id", item.id);
        i.putExtra("name", item.name);
        startActivity(i);
    }

    private void buildSortChips() {
        for (int i = 0; i < SORT_LABEL.length; i++) {
            final String key = SORT_KEY[i];
            Button chip = chip(SORT_LABEL[i], "按" + SORT_LABEL[i] + "排序");
            chip.setOnClickListener(v -> { by = key; updateChips(); load(1, false); });
            // The tag carries the key so updateChips can match chips against by.
            chip.setTag(key);
            sortRow.addView(chip);
        }
    }

    private Button chip(String text, String a11y) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setContentDescription(a11y);
        return b;
    }

    /**
     * Colors the chip that matches by in the sort row and the chip whose Integer tag equals cat in
     * the category row orange, and all others gray. Views that are not buttons are skipped.
     */
    private void updateChips() {
        for (int i = 0; i < sortRow.getChildCount(); i++) {
            View c = sortRow.getChildAt(i);
            if (!(c instanceof Button)) continue;
            String k = (String) c.getTag();
            ((Button) c).setTextColor(by.equals(k) ? Color.parseColor("#FFB03A") : Color.parseColor("#9AA3AF"));
        }
        for (int i = 0; i < catRow.getChildCount(); i++) {
            View c = catRow.getChildAt(i);
            if (!(c instanceof Button)) continue;
            Object t = c.getTag();
            // A missing or non-Integer tag becomes −1.
            int id = t instanceof Integer ? (Integer) t : -1;
            ((Button) c).setTextColor(id == cat ? Color.parseColor("#FFB03A") : Color.parseColor("#9AA3AF"));
        }
    }

    private void loadCategories() {
        new Thread(() -> {
            try {
                JSONObject data = Api.data("act=cats");
                JSONArray cats = data.optJSONArray("cats");
                List<String> names = new ArrayList<>();
                List<Integer> ids = new ArrayList<>();
                // "全部" with id 0 always comes first, so the grid can be reset to all categories.
                names.add("全部"); ids.add(0);
                if (cats != null) {
                    for (int i = 0; i < cats.length(); i++) {
                        JSONObject c = cats.optJSONObject(i);
                        names.add(c.optString("name"));
                        ids.add(c.optInt("id"));
                    }
                }
                main.post(() -> {
                    // The fragment may have been detached before the result arrived.
                    if (!isAdded()) return;
                    catRow.removeAllViews();
                    for (int i = 0; i < names.size(); i++) {
                        final int id = ids.get(i);
                        Button chip = chip(names.get(i), "分类：" + names.get(i));
                        chip.setTag(id);
                        chip.setOnClickListener(v -> { cat = id; updateChips(); load(1, false); });
                        catRow.addView(chip);
                    }
                    updateChips();
                });
            } catch (Exception ignore) {
                // 分类加载失败忽略，不阻断首页
            }
        }).start();
    }

    private void loadHot() {
        new Thread(() -> {
            try {
                // Fetches the top ten for the horizontal row.
                JSONObject data = Api.data("act=rank&per=10");
                JSONArray list = data.optJSONArray("list");
                List<VideoItem> rank = new ArrayList<>();
                if (list != null) for (int i = 0; i < list.length(); i++) rank.add(VideoItem.from(list.optJSONObject(i)));
                main.post(() -> {
                    if (!isAdded() || hotRow == null) return;
                    hotRow.removeAllViews();
                    LayoutInflater inf = LayoutInflater.from(getContext());
                    for (VideoItem item : rank) {
                        View card = inf.inflate(R.layout.item_hot_card, hotRow, false);
                        ((TextView) card.findViewById(R.id.name)).setText(item.name);
                        ((TextView) card.findViewById(R.id.meta)).setText(item.remarks.isEmpty() ? String.valueOf(item.year) : item.remarks);
                        ImageLoader.load((ImageView) card.findViewById(R.id.poster), item.pic);
                        card.setContentDescription(item.spoken() + "，双击查看");
                        card.setOnClickListener(x -> openDetail(item));
                        hotRow.addView(card);
                    }
                });
            } catch (Exception ignore) { /* 热播排行失败忽略，不影响主列表 */ }
        }).start();
    }

    private void load(int reqPage, boolean append) {
        // A page appended while a request is running is dropped; a fresh load replaces it.
        if (loading && append) return;
        loading = true;
        // Every accepted call gets a higher number, so a load started later makes the result of an
        // earlier one be dropped in the posted block.
        int seq = ++loadSeq;
        if (!append && statusText != null) statusText.setText("正在加载…");
        new Thread(() -> {
            try {
                String q = "act=list&cat=" + cat + "&by=" + by + "&page=" + reqPage + "&per=18";
                JSONObject data = Api.data(q);
                JSONArray arr = data.optJSONArray("list");
                List<VideoItem> items = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) items.add(VideoItem.from(arr.optJSONObject(i)));
                // The server's page is used when given, otherwise the requested page.
                int total = data.optInt("total"), p = data.optInt("pages", 1), curPage = data.optInt("page", reqPage);
                main.post(() -> {
                    if (!isAdded() || seq != loadSeq) return;
                    // Only the current load clears the flag; a superseded one leaves it to the
                    // newer request.
                    loading = false;
                    page = curPage; pages = Math.max(1, p);
                    // A fresh load empties the grid and returns to the top before adding items.
                    if (!append) { adapter.clear(); recycler.scrollToPosition(0); }
                    int before = adapter.size();
                    adapter.add(items);
                    // Measured from the adapter's size, so an appended page that adds nothing
                    // shows "没有更多了".
                    int added = adapter.size() - before;
                    statusText.setText("共 " + total + " 部 · 第 " + page + "/" + pages + " 页"
                            + (added == 0 && append ? " · 没有更多了" : ""));
                    refresh.setRefreshing(false);
                });
            } catch (Exception e) {
                String msg = e.getMessage();
                main.post(() -> {
                    // A failed superseded or detached load is ignored just like a successful one.
                    if (!isAdded() || seq != loadSeq) return;
                    loading = false;
                    refresh.setRefreshing(false);
                    statusText.setText("加载失败：" + msg);
                    Toast.makeText(getContext(), "网络异常，下拉可重试", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Removes posts already queued when the view is destroyed, so pending results do not touch
        // released views.
        main.removeCallbacksAndMessages(null);
    }
}
