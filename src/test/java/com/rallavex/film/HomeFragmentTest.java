/*
 * Exercises HomeFragment inside MainActivity. open() launches the activity and waits until the
 * status line shows a total and the grid has children. The tests then compare the grid, the hot
 * row, the chips and the status text with stubs/catalogue.json and with the request paths the
 * backend logged. Several tests tap a chip and then wait on backend.requests. nameAt scrolls
 * before it reads, because a RecyclerView only binds holders for positions near the screen.
 */
package com.rallavex.film;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends Screens {

    private MainActivity activity;
    private View home;
    private RecyclerView grid;

    private void open() {
        activity = launch(MainActivity.class, null);
        home = fragment(activity, HomeFragment.class).requireView();
        grid = home.findViewById(R.id.recycler);
        waitFor("the first page", () -> text(home, R.id.statusText).startsWith("共") && grid.getChildCount() > 0);
    }

    private String nameAt(int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // the grid scrolls there and waits for binding first.
        grid.scrollToPosition(position);
        waitFor("item " + position, () -> grid.findViewHolderForAdapterPosition(position) != null);
        return text(grid.findViewHolderForAdapterPosition(position).itemView, R.id.name);
    }

    private static List<JSONObject> catalogue() throws Exception {
        // Reads stubs/catalogue.json relative to the working directory, so expected names and hit
        // counts come from the data rather than being written into the test.
        JSONArray vs = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), "UTF-8")).getJSONArray("videos");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < vs.length(); i++) out.add(vs.getJSONObject(i));
        return out;
    }

    private static String lastListRequest() {
        String last = null;
        // Loops over a copy of backend.requests so the loop does not walk the live list while
        // entries are added. It keeps the last list request, or null if none was logged.
        for (String r : new ArrayList<>(backend.requests)) if (r.startsWith("/api.php?act=list")) last = r;
        return last;
    }

    @Test public void firstPageAndTheHotRowHoldTheTenWithMostHits() throws Exception {
        open();
        List<JSONObject> all = catalogue();
        // 40 videos at 18 per page give 3 pages (18, 18 and 4), and the first page holds 18 items.
        assertEquals("共 40 部 · 第 1/3 页", text(home, R.id.statusText));
        assertEquals(18, grid.getAdapter().getItemCount());
        // The default order puts the last catalogue entry, index 39 of 40, at grid position 0.
        assertEquals(all.get(39).getString("name"), nameAt(0));
        assertEquals("[全部, 电影, 剧集, 综艺, 动漫]", texts(home.findViewById(R.id.catRow)).toString());

        // Sorting descending by hits gives the expected hot order, and the hot row must show the
        // first ten of it.
        all.sort((a, b) -> b.optInt("hits") - a.optInt("hits"));
        LinearLayout hot = home.findViewById(R.id.hotRow);
        waitFor("the hot row", () -> hot.getChildCount() == 10);
        for (int i = 0; i < 10; i++) assertEquals(all.get(i).getString("name"), text(hot.getChildAt(i), R.id.name));
        hot.getChildAt(0).performClick();
        // Tapping the first hot card starts the detail screen with that video's id.
        assertEquals(all.get(0).getInt("id"), started(activity).getIntExtra("id", 0));
    }

    @Test public void sortThenCategoryChipReloadWithTheirFilter() throws Exception {
        open();
        LinearLayout sort = home.findViewById(R.id.sortRow), cats = home.findViewById(R.id.catRow);
        sort.getChildAt(1).performClick();
        // Sort chip 1 sends by=hot with category 0 for page 1.
        waitFor("the hot sort", () -> backend.requests.contains("/api.php?act=list&cat=0&by=hot&page=1&per=18"));
        waitFor("its grid", () -> text(home, R.id.statusText).startsWith("共"));
        assertEquals("夜雨江湖", nameAt(0));

        // Category chip 2 keeps the chosen sort, so the request carries both cat=2 and by=hot.
        cats.getChildAt(2).performClick();
        waitFor("the category", () -> text(home, R.id.statusText).equals("共 10 部 · 第 1/1 页"));
        assertEquals("/api.php?act=list&cat=2&by=hot&page=1&per=18", lastListRequest());
        assertEquals(10, grid.getAdapter().getItemCount());
        // Only the attached children are checked. Each card's meta must start with the kind label
        // of category 2.
        for (int i = 0; i < grid.getChildCount(); i++) assertTrue(text(grid.getChildAt(i), R.id.meta).startsWith("剧集"));

        // A chip tapped while the list still loads reloads with both choices.
        sort.getChildAt(0).performClick();
        // logged() returns once the backend has the request, while the main looper is not run.
        // That reply is therefore still unapplied when the category chip is tapped next.
        logged("/api.php?act=list&cat=2&by=new&page=1&per=18");
        cats.getChildAt(1).performClick();
        // The final request must combine category 1 with the newest sort picked before it. The
        // status check makes sure the grid was filled after that request.
        waitFor("the newest films", () -> "/api.php?act=list&cat=1&by=new&page=1&per=18".equals(lastListRequest())
                && text(home, R.id.statusText).startsWith("共"));
        assertEquals("春江花月", nameAt(0));
    }

    @Test public void aViewBuiltAgainAfterALoadWasCutOffLoadsItsList() throws Exception {
        open();
        HomeFragment f = fragment(activity, HomeFragment.class);
        ((LinearLayout) home.findViewById(R.id.sortRow)).getChildAt(2).performClick();
        activity.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        logged("/api.php?act=list&cat=0&by=score&page=1&per=18");
        // The cut-off reply lands while the fragment is detached, before its view is built again.
        Thread.sleep(300);
        // Idling the main looper runs whatever the reply posted now, before the fragment is
        // attached again.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        View again = f.requireView();
        // The rebuilt view has to load and show the full first page by itself: 40 videos over 3
        // pages with 18 items.
        waitFor("the list", () -> text(again, R.id.statusText).equals("共 40 部 · 第 1/3 页"));
        assertEquals(18, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test public void scrollingAppendsPageTwoAndPullingRefreshes() throws Exception {
        open();
        // A scroll far past the end reaches the last item and brings in page 2, so the grid holds
        // 18 + 18 = 36 items.
        grid.scrollBy(0, 100000);
        waitFor("page 2", () -> grid.getAdapter().getItemCount() == 36);
        assertEquals("共 40 部 · 第 2/3 页", text(home, R.id.statusText));

        SwipeRefreshLayout refresh = home.findViewById(R.id.refresh);
        grid.scrollToPosition(0);
        // The pull only starts when the grid cannot scroll further up.
        waitFor("the top", () -> !grid.canScrollVertically(-1));
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 50 to y 1000 in 40-pixel steps, all with the same downTime, pulls
        // far enough to start refreshing.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
        for (int y = 60; y <= 1000; y += 40) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 1000, 0));
        assertTrue(refresh.isRefreshing());
        // The spinner calls the app's listener when its animation ends, which needs drawn frames
        // that Robolectric doesn't make; the listener is called as that end would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh replaces the appended pages with page 1 alone, so the count drops from 36
        // back to 18.
        waitFor("the refreshed first page", () -> grid.getAdapter().getItemCount() == 18);
        assertEquals("共 40 部 · 第 1/3 页", text(home, R.id.statusText));
    }

    @Test public void aGridItemOpensItsDetail() {
        open();
        // Under the default order, position 0 holds video 40.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent i = started(activity);
        assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(40, i.getIntExtra("id", 0));
        assertEquals("夜半钟声", i.getStringExtra("name"));
    }

    @Test public void withTheStandInDownTheStatusShowsTheFailure() {
        // With the backend stopped, the first list request fails. The status shows the failure,
        // and a toast says the network failed and a pull retries.
        standInDown();
        activity = launch(MainActivity.class, null);
        View v = fragment(activity, HomeFragment.class).requireView();
        waitFor("the failure", () -> text(v, R.id.statusText).startsWith("加载失败："));
        assertTrue(ShadowToast.showedToast("网络异常，下拉可重试"));
    }
}
