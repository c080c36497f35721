/*
 * Checks MainActivity's theme and the link between its three-item bottom navigation and the
 * ViewPager2, in both directions. Tapping tabs moves the pager to pages 1 and 2. Fake drags then
 * walk it back to page 0, after which the home tab must be selected.
 */
package com.rallavex.film;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

public class MainActivityTest extends Screens {

    @Test public void tabsMoveThePagerAndSwipesCheckTheTab() {
        MainActivity a = launch(MainActivity.class, null);
        assertEquals(R.style.Theme_RallaVexFilm, (int) shadowOf(a).callGetThemeResId());
        BottomNavigationView nav = a.findViewById(R.id.bottomNav);
        ViewPager2 pager = a.findViewById(R.id.pager);
        assertEquals(3, nav.getMenu().size());
        assertEquals(R.id.tab_home, nav.getMenu().getItem(0).getItemId());

        nav.findViewById(R.id.tab_rank).performClick();
        waitFor("rank page", () -> pager.getCurrentItem() == 1);
        nav.findViewById(R.id.tab_mine).performClick();
        waitFor("mine page", () -> pager.getCurrentItem() == 2);

        for (int page = 1; page >= 0; page--) {
            pager.beginFakeDrag();
            // Dragging right by 60% of the width moves one page back: first from 2 to 1, then from
            // 1 to 0.
            pager.fakeDragBy(pager.getWidth() * 0.6f);
            pager.endFakeDrag();
            // A per-iteration copy of page that the lambda can capture, since the loop variable
            // changes.
            int expected = page;
            waitFor("a swipe to page " + page, () -> pager.getCurrentItem() == expected);
        }
        waitFor("home checked", () -> nav.getSelectedItemId() == R.id.tab_home);
    }
}
