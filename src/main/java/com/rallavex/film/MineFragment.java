/*
 * Shows the user's page: buttons that open the favorites and history lists, a button that wipes
 * local data, an about text and a line counting favorites and history entries. The count line is
 * recomputed on creation, after clearing and on every resume.
 */
package com.rallavex.film;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/** 我的：收藏入口、观看记录入口、清空本地数据。 */
public class MineFragment extends Fragment {

    private TextView statText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle b) {
        View root = inflater.inflate(R.layout.fragment_mine, c, false);
        statText = root.findViewById(R.id.statText);

        // The favorites and history buttons both open VideoListActivity, and only the "mode" extra
        // ("fav" or "history") tells them apart.
        root.findViewById(R.id.favBtn).setOnClickListener(v -> {
            Intent i = new Intent(getContext(), VideoListActivity.class);
            i.putExtra("mode", "fav"); startActivity(i);
        });
        root.findViewById(R.id.historyBtn).setOnClickListener(v -> {
            Intent i = new Intent(getContext(), VideoListActivity.class);
            i.putExtra("mode", "history"); startActivity(i);
        });
        root.findViewById(R.id.clearBtn).setOnClickListener(v -> {
            // After clearing, the counts are recomputed at once so the line matches the emptied
            // store.
            Store.clearAll(getContext());
            refreshStat();
            Toast.makeText(getContext(), "已清空收藏、记录和播放进度", Toast.LENGTH_SHORT).show();
        });
        ((TextView) root.findViewById(R.id.aboutText)).setText(
                "影潮影视 Android 2.0\n" +
                "片库与网站 videos.example 实时同步\n" +
                "播放器基于 ExoPlayer，支持 HLS\n" +
                "无障碍：所有列表项与按钮均带朗读描述\n\n" +
                "提示：换网络后返回首页下拉即可刷新。");
        refreshStat();
        return root;
    }

    private void refreshStat() {
        // The guard covers calls made before the view exists.
        if (statText == null) return;
        // Each count is the `length()` of what Store returns for that list.
        int fav = Store.favorites(getContext()).length();
        int his = Store.history(getContext()).length();
        statText.setText("已收藏 " + fav + " 部 · 观看记录 " + his + " 部");
    }

    /**
     * Recounting on resume picks up changes made in other screens, such as after returning from a
     * list.
     */
    @Override public void onResume() { super.onResume(); refreshStat(); }
}
