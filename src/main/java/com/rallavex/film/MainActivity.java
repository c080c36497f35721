/*
 * Hosts three pages in a ViewPager2 driven by a bottom navigation bar. Picking a tab moves the
 * pager, and swiping the pager checks the matching tab, so the two stay in step.
 */
package com.rallavex.film;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** 底部三页：首页 / 排行榜 / 我的。 */
public class MainActivity extends AppCompatActivity {

    private ViewPager2 pager;
    private BottomNavigationView nav;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        pager = findViewById(R.id.pager);
        nav = findViewById(R.id.bottomNav);

        pager.setAdapter(new FragmentStateAdapter(this) {
            @Override public Fragment createFragment(int position) {
                // Page 0 is home, page 1 is rank and page 2 is mine; any other index also gets the
                // home page.
                if (position == 1) return new RankFragment();
                if (position == 2) return new MineFragment();
                return new HomeFragment();
            }
            @Override public int getItemCount() { return 3; }
        });
        // With a limit of 2, all three pages stay built, so switching tabs does not recreate them.
        pager.setOffscreenPageLimit(2);

        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.tab_home) pager.setCurrentItem(0, true);
            else if (id == R.id.tab_rank) pager.setCurrentItem(1, true);
            else if (id == R.id.tab_mine) pager.setCurrentItem(2, true);
            // Returning true lets the tapped item show as selected.
            return true;
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                // This assumes menu items are in the same order as the pages, because the position
                // is used directly as the menu index.
                nav.getMenu().getItem(position).setChecked(true);
            }
        });
    }
}
