/*
 * Builds up favourites and history through DetailActivity, then checks MineFragment's counts and
 * the VideoListActivity intents its buttons start in fav and history modes. listStatus launches
 * the list with a captured intent and can tap its first row to check which video it opens; it
 * returns the status line. After clearing, the same intents are reused to show both lists empty.
 */
package com.rallavex.film;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class MineFragmentTest extends Screens {

    private static String listStatus(Intent fromMine, int opensId) {
        VideoListActivity list = launch(VideoListActivity.class, fromMine);
        RecyclerView grid = list.findViewById(R.id.recycler);
        // Empty lists have no row to tap, so an id of 0 skips the check.
        if (opensId > 0) {
            waitFor("the list", () -> grid.getChildCount() > 0);
            grid.getChildAt(0).performClick();
            assertEquals(opensId, started(list).getIntExtra("id", 0));
        }
        return text(list.getWindow().getDecorView(), R.id.statusText);
    }

    @Test public void countsListsAndClearingFollowFavouritesAndPlays() {
        DetailActivity d = DetailActivityTest.open(7);
        d.findViewById(R.id.favBtn).performClick();
        d.findViewById(R.id.playBtn).performClick();
        // Video 7 is favourited and played, and video 9 is only played, which gives 1 favourite
        // and 2 history entries.
        DetailActivityTest.open(9).findViewById(R.id.playBtn).performClick();

        MainActivity main = launch(MainActivity.class, null);
        View mine = fragment(main, MineFragment.class).requireView();
        assertEquals("已收藏 1 部 · 观看记录 2 部", text(mine, R.id.statText));

        mine.findViewById(R.id.favBtn).performClick();
        Intent fav = started(main);
        assertEquals("fav", fav.getStringExtra("mode"));
        assertEquals("我的收藏 · 共 1 部", listStatus(fav, 7));
        mine.findViewById(R.id.historyBtn).performClick();
        Intent history = started(main);
        assertEquals(VideoListActivity.class.getName(), history.getComponent().getClassName());
        // The first history row opens video 9, the most recent play.
        assertEquals("观看记录 · 共 2 部", listStatus(history, 9));

        // Clearing empties both counts, and the stat text updates without relaunching the
        // activity.
        mine.findViewById(R.id.clearBtn).performClick();
        assertEquals("已收藏 0 部 · 观看记录 0 部", text(mine, R.id.statText));
        assertEquals("我的收藏 · 共 0 部", listStatus(fav, 0));
        assertEquals("观看记录 · 共 0 部", listStatus(history, 0));
    }
}
