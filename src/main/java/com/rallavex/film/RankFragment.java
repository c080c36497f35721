/*
 * Shows the popularity ranking as a vertical list, fetching pages of 20 on a background thread and
 * applying each result on the main thread. Scrolling down to within four rows of the end requests
 * the next page while page is below pages. The loading flag lets only one request run at a time.
 * Each successful result stores the page number and page count the server reported, and a
 * first-page load replaces the list instead of extending it. Tapping a row opens DetailActivity
 * with the item's id and name.
 */
package com.rallavex.film;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 热度榜：纯数字序号，按播放量排序，滚动到底自动加载下一页。 */
public class RankFragment extends Fragment {

    private RecyclerView recycler;
    private TextView statusText;
    private RankAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * pages starts at 3 only until the first response supplies the real count.
     */
    private int page = 1, pages = 3;
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.fragment_rank, container, false);
        recycler = v.findViewById(R.id.recycler);
        statusText = v.findViewById(R.id.statusText);

        adapter = new RankAdapter(it -> {
            Intent i = new Intent(getContext(), DetailActivity.class);
            i.putExtra("id", it.id);
            i.putExtra("name", it.name);
            startActivity(i);
        });
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls (positive dy) can trigger a load.
                if (dy <= 0) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                // With 20 items shown, a last visible position of 16 or later requests page 2.
                if (lm.findLastVisibleItemPosition() >= adapter.size() - 4 && page < pages && !loading) {
                    load(page + 1, true);
                }
            }
        });

        load(1, false);
        return v;
    }

    private void load(int p, boolean append) {
        // Prevents overlapping requests. The flag is cleared only inside the posted main-thread
        // callbacks, so page and pages are updated before another load can start.
        if (loading) return;
        loading = true;
        new Thread(() -> {
            try {
                JSONObject j = Api.data("act=rank&page=" + p + "&per=20");
                JSONArray arr = j.optJSONArray("list");
                List<VideoItem> list = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) list.add(VideoItem.from(arr.optJSONObject(i)));
                int total = j.optInt("total");
                // A missing or zero pages value becomes 1, which stops further paging.
                int ps = Math.max(1, j.optInt("pages", 1));
                main.post(() -> {
                    // The result is dropped if the fragment is no longer attached, since its views
                    // may be gone.
                    if (!isAdded()) return;
                    loading = false;
                    page = p; pages = ps;
                    // A first-page load clears the old rows and scrolls back to the top before
                    // adding.
                    if (!append) { adapter.clear(); recycler.scrollToPosition(0); }
                    adapter.add(list);
                    statusText.setText("按播放量排序 · 共 " + total + " 部 · 已显示 " + adapter.size() + " 部");
                });
            } catch (Exception e) {
                String msg = e.getMessage();
                main.post(() -> {
                    if (!isAdded()) return;
                    loading = false;
                    // Failure leaves page unchanged, so the next downward scroll near the end asks
                    // for the same page again.
                    statusText.setText("榜单加载失败：" + msg);
                    Toast.makeText(getContext(), "网络异常，稍后重试", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Drops pending result posts so they never reach a destroyed view; a new view loads again.
     */
    @Override public void onDestroyView() { super.onDestroyView(); main.removeCallbacksAndMessages(null); loading = false; }
}
