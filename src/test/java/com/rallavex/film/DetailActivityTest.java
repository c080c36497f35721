/*
 * Drives DetailActivity through Robolectric against the test backend's catalogue. Each test opens
 * a video by id with open() and then checks one part of the screen: the shown fields, episode
 * paging, source chips, the favourite toggle, the intent sent to the player, or the failure text.
 * open() is static because MineFragmentTest and PlayerActivityTest also use it to reach a loaded
 * detail screen before they act on it.
 */
package com.rallavex.film;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;

public class DetailActivityTest extends Screens {

    static DetailActivity open(int id) {
        DetailActivity a = launch(DetailActivity.class, new Intent().putExtra("id", id).putExtra("name", "…"));
        // The detail loads asynchronously, and the meta line keeps its loading text until a reply
        // is applied. Any other meta text ends the wait, including a failure message, which
        // anUnknownIdFails relies on.
        waitFor("the detail of " + id, () -> !text(a.getWindow().getDecorView(), R.id.meta).equals("正在加载…"));
        return a;
    }

    @Test public void showsTheVideoWithItsDescriptionAsTextAndEpisodesInGroupsOfThirty() {
        DetailActivity a = open(2);
        View v = a.getWindow().getDecorView();
        assertEquals("夜航星", text(v, R.id.title));
        assertEquals("剧集 · 2022 · 香港 · 更新至8集 · 评分 8.7\n导演：导演2\n主演：演员甲,演员乙", text(v, R.id.meta));
        assertEquals("爱情 / 喜剧", text(v, R.id.tags));
        assertTrue(text(v, R.id.content).startsWith("夜航星是一部长篇剧集。"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.expandBtn).getVisibility());
        // The source row stays hidden for this video, unlike video 1, whose two sources show as
        // chips.
        assertEquals(View.GONE, a.findViewById(R.id.sourceRow).getVisibility());

        LinearLayout eps = a.findViewById(R.id.epRow);
        // The 36 episodes split into groups of thirty. Group 1 holds episodes 1 to 30, so prev is
        // disabled. Next shows the remaining 36 − 30 = 6, and since that is the last group, next
        // is disabled there.
        assertEquals(30, eps.getChildCount());
        assertEquals("共 36 集 · 第 1/2 组", text(v, R.id.pageInfo));
        assertFalse(a.findViewById(R.id.prevPage).isEnabled());
        a.findViewById(R.id.nextPage).performClick();
        assertEquals(Arrays.asList("第31集", "第32集", "第33集", "第34集", "第35集", "第36集"), texts(eps));
        assertFalse(a.findViewById(R.id.nextPage).isEnabled());
        a.findViewById(R.id.prevPage).performClick();
        assertEquals("第1集", texts(eps).get(0));
    }

    @Test public void aShortOrMissingDescriptionHasNoExpandButton() {
        DetailActivity a = open(3);
        // Video 3's description is shown whole, so the expand button stays gone.
        assertEquals("一部只有简介的片子。", text(a.getWindow().getDecorView(), R.id.content));
        assertEquals(View.GONE, a.findViewById(R.id.expandBtn).getVisibility());
    }

    @Test public void twoSourcesShowChipsAndSwitchTheEpisodes() {
        DetailActivity a = open(1);
        LinearLayout sources = a.findViewById(R.id.sourceRow), eps = a.findViewById(R.id.epRow);
        assertEquals(Arrays.asList("线路一", "线路二"), texts(sources));
        assertEquals(Arrays.asList("第1集", "第2集"), texts(eps));
        // Tapping the second chip replaces the episode row with that source's single episode.
        sources.getChildAt(1).performClick();
        assertEquals(Arrays.asList("正片"), texts(eps));
    }

    @Test public void theFavouriteTogglesAndIsRemembered() {
        DetailActivity a = open(5);
        a.findViewById(R.id.favBtn).performClick();
        assertEquals("已收藏", text(a.getWindow().getDecorView(), R.id.favBtn));
        // A freshly opened activity for the same id already shows the favourite, so the state
        // outlives the activity that set it.
        assertEquals("已收藏", text(open(5).getWindow().getDecorView(), R.id.favBtn));
        a.findViewById(R.id.favBtn).performClick();
        assertEquals("收藏", text(a.getWindow().getDecorView(), R.id.favBtn));
        // Toggling off removes the entry, which leaves the stored favourites empty.
        assertEquals(0, Store.favorites(a).length());
    }

    @Test public void playAndAnEpisodeStartThePlayerWithTheSourceAndRecordHistory() {
        DetailActivity a = open(1);
        a.findViewById(R.id.playBtn).performClick();
        Intent i = started(a);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        // The player gets every episode URL of the selected source in order, plus the index to
        // start from; the play button starts at index 0.
        assertArrayEquals(new String[] {backend.base + "/media/ep.m3u8?v=1", backend.base + "/media/clip.mp4?v=1&e=2"},
                i.getStringArrayExtra("urls"));
        assertArrayEquals(new String[] {"第1集", "第2集"}, i.getStringArrayExtra("names"));
        assertEquals(0, i.getIntExtra("index", -1));
        assertEquals(1, i.getIntExtra("videoId", 0));
        // Starting playback writes video 1 into the stored history.
        assertEquals(1, Store.history(a).optJSONObject(0).optInt("id"));

        ((LinearLayout) a.findViewById(R.id.epRow)).getChildAt(1).performClick();
        // Tapping the second episode button starts the player at index 1 instead.
        assertEquals(1, started(a).getIntExtra("index", -1));
    }

    @Test public void anUnknownIdFails() {
        DetailActivity a = open(999);
        assertEquals("加载失败：影片不存在", text(a.getWindow().getDecorView(), R.id.meta));
    }
}
