/*
 * Launches MainActivity, waits until the home fragment's status line and its hot, category and
 * grid lists are all filled, then prints their texts and both backend addresses to standard
 * output; it asserts nothing.
 */
package com.rallavex.film;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/**
 * The start (README): with the backend stand-in up, launches MainActivity under Robolectric and
 * prints what the home screen shows. Run alone with -Dtest=Start; the test run leaves it out.
 */
public class Start extends Screens {

    @Test public void printHome() {
        MainActivity a = launch(MainActivity.class, null);
        View home = fragment(a, HomeFragment.class).requireView();
        LinearLayout hot = home.findViewById(R.id.hotRow), cats = home.findViewById(R.id.catRow);
        RecyclerView grid = home.findViewById(R.id.recycler);
        // Printing before all four conditions hold could show empty rows, so the status prefix and
        // non-empty child lists are taken as the sign that the home screen has finished loading.
        waitFor("the home screen", () -> text(home, R.id.statusText).startsWith("共")
                && hot.getChildCount() > 0 && cats.getChildCount() > 0 && grid.getChildCount() > 0);
        System.out.println("Stand-in: " + backend.base + "   App backend: " + Api.BASE);
        System.out.println("Status:   " + text(home, R.id.statusText));
        System.out.println("Sort:     " + texts(home.findViewById(R.id.sortRow)));
        System.out.println("Category: " + texts(cats));
        StringBuilder hotNames = new StringBuilder();
        for (int i = 0; i < hot.getChildCount(); i++) hotNames.append(text(hot.getChildAt(i), R.id.name)).append("  ");
        System.out.println("Hot:      " + hotNames);
        StringBuilder gridNames = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            gridNames.append("\n  ").append(text(grid.getChildAt(i), R.id.name)).append(" · ").append(text(grid.getChildAt(i), R.id.meta));
        }
        // The adapter count covers every loaded item, while gridNames lists only the children the
        // RecyclerView has laid out, so the two numbers can differ.
        System.out.println("Grid (" + grid.getAdapter().getItemCount() + " loaded, on screen):" + gridNames);
    }
}
