/*
 * Checks RankFragment in MainActivity: rows are ordered by hits and numbered from 1, and the
 * status line counts the rows shown. Scrolling to the end loads the second page of 20, the last
 * row opens DetailActivity with its name, and a stopped backend shows the failure text.
 */
package com.rallavex.film;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class RankFragmentTest extends Screens {

    @Test public void rowsAreNumberedWithHitsPageOnScrollAndOpenTheDetail() {
        MainActivity a = launch(MainActivity.class, null);
        View rank = fragment(a, RankFragment.class).requireView();
        RecyclerView list = rank.findViewById(R.id.recycler);
        waitFor("the first page", () -> text(rank, R.id.statusText).startsWith("按播放量") && list.getChildCount() > 0);
        // Pages hold 20 rows, so the 40 videos take two loads.
        assertEquals("按播放量排序 · 共 40 部 · 已显示 20 部", text(rank, R.id.statusText));
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1", text(first, R.id.rankNo));
        assertEquals("夜雨江湖", text(first, R.id.name));
        // Hits are shown as the number followed by the 次 unit.
        assertEquals("86319 次", text(first, R.id.hits));

        list.scrollBy(0, 100000);
        waitFor("page 2", () -> list.getAdapter().getItemCount() == 40);
        list.scrollToPosition(39);
        waitFor("the last row", () -> list.findViewHolderForAdapterPosition(39) != null);
        View last = list.findViewHolderForAdapterPosition(39).itemView;
        // Numbering continues across pages, so the last of 40 rows reads 40.
        assertEquals("40", text(last, R.id.rankNo));

        last.performClick();
        Intent i = started(a);
        assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(text(last, R.id.name), i.getStringExtra("name"));
    }

    @Test public void aFailedLoadShowsWhy() {
        // standInDown stops the backend, so the rank request fails.
        standInDown();
        MainActivity a = launch(MainActivity.class, null);
        View rank = fragment(a, RankFragment.class).requireView();
        waitFor("the failure", () -> text(rank, R.id.statusText).startsWith("榜单加载失败："));
    }
}
