/*
 * Runs keyword searches with an optional year filter and shows the results as a two-column poster
 * grid, loading 18 per page on background threads. A search can start from the input box, its
 * editor action or a history button. It stores the trimmed keyword in the search history, redraws
 * the history row and loads page 1. Year buttons come from a filters request and reload page 1 for
 * the current keyword, and scrolling near the end appends the next page. Each load gets a sequence
 * number, and its result is applied only if no newer load has started since.
 */
package com.rallavex.film;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 搜索：关键词 + 年份筛选 + 搜索历史；结果为2列海报网格。 */
public class SearchActivity extends AppCompatActivity {

    private EditText input;
    private LinearLayout historyRow, yearRow;
    private TextView statusText;
    private RecyclerView recycler;
    private VideoAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * A year of 0 means no year filter; page and pages track the last applied result.
     */
    private int year = 0, page = 1, pages = 1;
    private boolean loading = false;
    /** The number of the latest load; only its result is shown. */
    private int loadSeq = 0;
    /**
     * Stays empty until the first search; paging and year changes do nothing while it is empty.
     */
    private String keyword = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_search);
        input = findViewById(R.id.input);
        historyRow = findViewById(R.id.historyRow);
        yearRow = findViewById(R.id.yearRow);
        statusText = findViewById(R.id.statusText);
        recycler = findViewById(R.id.recycler);

        adapter = new VideoAdapter(it -> {
            Intent i = new Intent(this, DetailActivity.class);
            i.putExtra("id", it.id);
            i.putExtra("name", it.name);
            startActivity(i);
        });
        recycler.setLayoutManager(new GridLayoutManager(this, 2));
        recycler.setAdapter(adapter);

        findViewById(R.id.goBtn).setOnClickListener(v -> doSearch());
        // Any editor action, not only the search key, starts a search, and returning true consumes
        // it.
        input.setOnEditorActionListener((v, a, e) -> { doSearch(); return true; });

        renderHistory();
        loadYears();

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy <= 0) return;
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                // In the two-column grid with 18 items loaded, a last visible position of 13 or
                // later requests the next page.
                if (lm.findLastVisibleItemPosition() >= adapter.size() - 5 && page < pages && !loading && !keyword.isEmpty()) {
                    load(page + 1, true);
                }
            }
        });
    }

    private void renderHistory() {
        historyRow.removeAllViews();
        List<String> hs = Store.searches(this);
        // With no history, a grey placeholder label is shown instead of buttons.
        if (hs.isEmpty()) { TextView t = new TextView(this); t.setText("暂无"); t.setTextColor(Color.parseColor("#9AA3AF")); historyRow.addView(t); return; }
        for (String s : hs) {
            Button c = new Button(this);
            c.setText(s); c.setAllCaps(false); c.setTextSize(14);
            c.setContentDescription("搜索历史：" + s);
            // Each button captures its own string, puts it in the input and searches, which also
            // moves that keyword to the front of the history.
            c.setOnClickListener(v -> { input.setText(s); doSearch(); });
            historyRow.addView(c);
        }
    }

    private void loadYears() {
        new Thread(() -> {
            try {
                // If the filters request fails, the exception is swallowed and the year row is
                // left as it was.
                JSONArray y = Api.data("act=filters").optJSONArray("years");
                List<Integer> ys = new ArrayList<>();
                if (y != null) for (int i = 0; i < y.length(); i++) ys.add(y.optInt(i));
                main.post(() -> {
                    yearRow.removeAllViews();
                    // The all-years button carries the value 0, which clears the filter.
                    yearRow.addView(yearChip("全部年份", 0));
                    for (int v : ys) yearRow.addView(yearChip(v + "年", v));
                });
            } catch (Exception ignored) {}
        }).start();
    }

    private Button yearChip(String text, int v) {
        Button c = new Button(this);
        c.setText(text); c.setAllCaps(false); c.setTextSize(13);
        // The tag holds the year so the click handler can recolor every year button by comparing
        // tags.
        c.setTag(Integer.valueOf(v));
        c.setTextColor(Color.parseColor(v == year ? "#FFB03A" : "#9AA3AF"));
        c.setContentDescription("按年份筛选：" + text);
        c.setOnClickListener(view -> {
            // Highlights the newly selected button and dims the rest; only children that are
            // Buttons with Integer tags are touched.
            year = v;
            for (int i = 0; i < yearRow.getChildCount(); i++) {
                View ch = yearRow.getChildAt(i);
                if (ch instanceof Button && ch.getTag() instanceof Integer) {
                    ((Button) ch).setTextColor(Color.parseColor(((Integer) ch.getTag()) == year ? "#FFB03A" : "#9AA3AF"));
                }
            }
            // Without a keyword, the year is only remembered and applies to the next search.
            if (!keyword.isEmpty()) load(1, false);
        });
        return c;
    }

    private void doSearch() {
        // Input made only of whitespace counts as empty and just shows a toast.
        String k = input.getText().toString().trim();
        if (k.isEmpty()) { Toast.makeText(this, "先输入片名再搜索", Toast.LENGTH_SHORT).show(); return; }
        keyword = k;
        Store.addSearch(this, k);
        renderHistory();
        load(1, false);
    }

    private void load(int p, boolean append) {
        // A page appended while one is in flight is dropped; page-1 loads from a new keyword or
        // year replace it.
        if (loading && append) return;
        loading = true;
        // Incrementing the counter makes every earlier in-flight load stale; their callbacks
        // return at the sequence check below.
        int seq = ++loadSeq;
        if (!append) statusText.setText("正在搜索「" + keyword + "」…");
        new Thread(() -> {
            try {
                // The year parameter is added only when a year is chosen.
                String path = "act=search&wd=" + Api.enc(keyword) + "&page=" + p + "&per=18"
                        + (year > 0 ? "&year=" + year : "");
                JSONObject j = Api.data(path);
                JSONArray arr = j.optJSONArray("list");
                List<VideoItem> list = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) list.add(VideoItem.from(arr.optJSONObject(i)));
                int total = j.optInt("total");
                // A missing or zero page count becomes 1, which ends paging.
                int ps = Math.max(1, j.optInt("pages", 1));
                main.post(() -> {
                    // A newer load has begun, so this result is discarded.
                    if (seq != loadSeq) return;
                    loading = false;
                    page = p; pages = ps;
                    if (!append) { adapter.clear(); recycler.scrollToPosition(0); }
                    adapter.add(list);
                    // 状态文字：总数 + 当前页码
                    statusText.setText(total == 0 ? "没找到「" + keyword + "」，换个短一点的关键词试试"
                            : "「" + keyword + "」找到 " + total + " 部 · 第 " + page + "/" + pages + " 页");
                });
            } catch (Exception e) {
                String msg = e.getMessage();
                // The error is shown only for the latest load, and the list is left as it was.
                main.post(() -> { if (seq != loadSeq) return; loading = false; statusText.setText("搜索失败：" + msg); });
            }
        }).start();
    }
}
