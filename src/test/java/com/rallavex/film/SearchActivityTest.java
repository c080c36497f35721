/*
 * Drives SearchActivity. search() types a keyword, taps the go button and waits for an exact
 * status line. The tests check result paging, the no-match message, the empty-keyword toast, the
 * saved search history and the year chips, including the request paths the backend logged.
 */
package com.rallavex.film;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends Screens {

    private SearchActivity a;
    private EditText input;
    private RecyclerView results;

    private void open() {
        a = launch(SearchActivity.class, null);
        input = a.findViewById(R.id.input);
        results = a.findViewById(R.id.recycler);
    }

    private void search(String keyword, String status) {
        input.setText(keyword);
        a.findViewById(R.id.goBtn).performClick();
        // Waiting for the exact status line ties each check to the reply of that one search.
        waitFor(status, () -> text(a.getWindow().getDecorView(), R.id.statusText).equals(status));
    }

    @Test public void aKeywordFindsItsMatchesPagesAndOpensTheDetail() {
        open();
        // 21 matches at 18 per page give 2 pages, the second holding 3.
        search("夜", "「夜」找到 21 部 · 第 1/2 页");
        assertEquals(18, results.getAdapter().getItemCount());
        results.scrollBy(0, 100000);
        waitFor("page 2", () -> results.getAdapter().getItemCount() == 21);

        results.scrollToPosition(0);
        waitFor("the first result", () -> results.findViewHolderForAdapterPosition(0) != null);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(DetailActivity.class.getName(), started(a).getComponent().getClassName());

        search("没有这部片", "没找到「没有这部片」，换个短一点的关键词试试");
        // A search with no match clears the earlier results.
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test public void anEmptyKeywordOnlyToasts() {
        open();
        // Blank input counts as empty after trimming: nothing is searched or stored, and the
        // history row shows only its 暂无 chip.
        input.setText("   ");
        a.findViewById(R.id.goBtn).performClick();
        assertEquals("先输入片名再搜索", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a.getWindow().getDecorView(), R.id.statusText));
        assertEquals("[暂无]", texts(a.findViewById(R.id.historyRow)).toString());
        assertTrue(Store.searches(a).isEmpty());
    }

    @Test public void historyIsNewestFirstWithoutRepeatsAtMostTenAndATapSearchesAgain() {
        open();
        for (int i = 0; i < 11; i++) {
            // Padded keywords are stored trimmed. Eleven searches push the oldest, 片0, out of a
            // ten-entry history.
            input.setText(" 片" + i + " ");
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        // Searching 片5 again moves it to the front instead of adding a repeat.
        input.setText("片5");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout history = a.findViewById(R.id.historyRow);
        assertEquals(Arrays.asList("片5", "片10", "片9", "片8", "片7", "片6", "片4", "片3", "片2", "片1"), texts(history));

        // Waits for the last search's reply so the tap below starts from a settled screen.
        waitFor("the last search", () -> text(a.getWindow().getDecorView(), R.id.statusText).startsWith("没找到"));
        // Tapping the tenth chip, the oldest, fills the input and searches again, which moves that
        // keyword to the front.
        history.getChildAt(9).performClick();
        assertEquals("片1", input.getText().toString());
        assertEquals("片1", texts(history).get(0));
    }

    @Test public void aYearChipNarrowsTheResults() throws Exception {
        open();
        LinearLayout years = a.findViewById(R.id.yearRow);
        waitFor("the year chips", () -> years.getChildCount() > 0);
        // The chips list all years first, then each year from 2024 down to 2015.
        assertEquals("[全部年份, 2024年, 2023年, 2022年, 2021年, 2020年, 2019年, 2018年, 2017年, 2016年, 2015年]", texts(years).toString());
        search("夜", "「夜」找到 21 部 · 第 1/2 页");
        // Chip 3 is 2022, and it reloads page 1 of the same keyword with year=2022.
        years.getChildAt(3).performClick();
        waitFor("the year's results", () -> text(a.getWindow().getDecorView(), R.id.statusText).equals("「夜」找到 4 部 · 第 1/1 页"));
        // The keyword is UTF-8 percent-encoded in the wd parameter.
        assertTrue(backend.requests.contains("/api.php?act=search&wd=%E5%A4%9C&page=1&per=18&year=2022"));
        years.getChildAt(0).performClick();
        waitFor("all years again", () -> results.getAdapter().getItemCount() == 18);

        // A chip tapped while a new keyword is still searched filters that search.
        input.setText("之");
        a.findViewById(R.id.goBtn).performClick();
        logged("/api.php?act=search&wd=%E4%B9%8B&page=1&per=18");
        // Chip 4 is 2021, tapped while the reply for 之 is still held.
        years.getChildAt(4).performClick();
        waitFor("its 2021 results", () -> text(a.getWindow().getDecorView(), R.id.statusText).equals("「之」找到 2 部 · 第 1/1 页"));
    }
}
