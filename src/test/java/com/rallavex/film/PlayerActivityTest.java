/*
 * Runs PlayerActivity with an ExoPlayer under Robolectric, where a registered AVC decoder lets
 * video samples decode. play() opens a loaded detail screen, taps an episode and hands the started
 * intent to an ActivityController. It then reads the private player field through reflection so
 * tests can check its state. Tests wait on the shown episode name, the hint text and the player
 * state while the main looper runs. Touch helpers send MotionEvents straight to the player view
 * for taps, double taps and drags, and leave() tears down whichever controller is left open.
 */
package com.rallavex.film;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

public class PlayerActivityTest extends Screens {

    /** The phone's H.264 decoder is the host's part: a stand-in that hands each sample on. */
    @Before public void decoder() {
        // Describes an H.264 decoder with High profile, level 6.2 and flexible YUV output, so the
        // player's codec lookup finds a match.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Both buffer sizes are 100000 bytes, and the codec copies each input buffer to the output
        // unchanged.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    private ActivityController<PlayerActivity> controller;
    private PlayerActivity a;
    private ExoPlayer p;

    /**
     * The controller is null when a test fails before play() builds it.
     */
    @After public void leave() { if (controller != null) controller.pause().stop().destroy(); }

    /** Opens the detail of a video and the player as its episode button starts it. */
    private void play(int videoId, int episode) throws Exception {
        DetailActivity d = DetailActivityTest.open(videoId);
        ((LinearLayout) d.findViewById(R.id.epRow)).getChildAt(episode).performClick();
        // The intent the episode button sent carries the same urls, names and index the app would
        // pass.
        controller = Robolectric.buildActivity(PlayerActivity.class, started(d)).setup();
        a = controller.get();
        Field f = PlayerActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        p = (ExoPlayer) f.get(a);
    }

    private String shown(int id) { return text(a.getWindow().getDecorView(), id); }

    private void waitPlaying(String episode) {
        // The label, the READY state and isPlaying must hold together, so a label that changes
        // before the new media is ready does not end the wait.
        waitFor(episode + " playing", () -> shown(R.id.epName).startsWith(episode)
                && p.getPlaybackState() == Player.STATE_READY && p.isPlaying());
    }

    private void waitHint(String hint) { waitFor(hint, () -> shown(R.id.hintView).equals(hint)); }

    private void touch(int action, float x, long downTime) { touch(action, x, 300, downTime); }

    private void touch(int action, float x, float y, long downTime) {
        // Each event takes the current uptime as its event time but keeps the gesture's downTime,
        // so the moves and the up belong to one gesture.
        a.findViewById(R.id.playerView).dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Slides a finger up a fifth of the video's height at x, in ten moves. */
    private void swipeUp(float x) {
        // The finger starts at 80% of the height and moves up 2% in each of ten steps. It ends 20%
        // higher, at 0.6 × height.
        float h = a.findViewById(R.id.playerView).getHeight(), y = h * 0.8f;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t);
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x, y - h * 0.02f * i, t);
        touch(MotionEvent.ACTION_UP, x, y - h * 0.2f, t);
    }

    @Test public void anHlsEpisodeGoesThroughTheSiteAndAFileFromItsOwnAddress() throws Exception {
        play(1, 0);
        waitPlaying("第1集");
        // Episode 1's playlist is requested through hls.php with its URL percent-encoded, while
        // episode 2's mp4 is fetched at its own path.
        String u = Uri.encode(backend.base + "/media/ep.m3u8?v=1");
        assertTrue(backend.requests.contains("/hls.php?u=" + u + "&s=12"));
        assertTrue(backend.requests.contains("/media/ep3.ts"));
        assertFalse(backend.requests.contains("/media/ep2.ts"));
        a.findViewById(R.id.prevBtn).performClick();
        // At index 0 the previous button only shows a hint and keeps the episode.
        waitHint("已经是第一集");

        a.findViewById(R.id.nextBtn).performClick();
        waitPlaying("第2集");
        assertTrue(backend.requests.contains("/media/clip.mp4?v=1&e=2"));
        a.findViewById(R.id.nextBtn).performClick();
        // On the last episode the next button shows the last-episode hint instead of switching.
        waitHint("已经是最后一集");
    }

    @Test public void anEndedEpisodeCountsDownToTheNextAndTheLastSaysSo() throws Exception {
        play(1, 0);
        waitFor("the countdown", () -> a.findViewById(R.id.nextCountdown).getVisibility() == View.VISIBLE);
        long shownAt = SystemClock.uptimeMillis();
        // The countdown starts at 5 seconds, and its text says a tap cancels it.
        assertEquals("5 秒后自动播放下一集（点这里取消）", shown(R.id.nextCountdown));
        waitPlaying("第2集");
        // The switch must not come before five seconds of looper clock have passed since the
        // countdown appeared.
        assertTrue(SystemClock.uptimeMillis() - shownAt >= 5000);
        // Seeking episode 2 to 7.5 s, near its 00:08 length, ends it quickly. As the last episode,
        // it shows the hint instead of a countdown.
        p.seekTo(7500);
        waitHint("已经是最后一集");
    }

    @Test public void withAutoNextOffAnEndedEpisodeWaits() throws Exception {
        play(1, 0);
        // With auto-next off, the end of episode 1 shows a hint to press next, and the countdown
        // stays hidden.
        a.findViewById(R.id.autoNextBtn).performClick();
        waitHint("本集播完，点“下一集”继续");
        assertEquals(View.GONE, a.findViewById(R.id.nextCountdown).getVisibility());
        assertTrue(shown(R.id.epName).startsWith("第1集"));
    }

    @Test public void aSavedPositionIsResumedAndLeavingSavesIt() throws Exception {
        String url = backend.base + "/media/clip.mp4?v=1&e=2";
        // The position is stored for video 1 under episode 2's URL before the player starts.
        Store.saveResume(RuntimeEnvironment.getApplication(), 1, url, 6000);
        play(1, 1);
        waitPlaying("第2集");
        assertTrue(p.getCurrentPosition() >= 6000);
        // 6000 ms is formatted as 00:06 in the hint.
        assertEquals("已从上次位置 00:06 继续播放", shown(R.id.hintView));
        waitFor("a later position", () -> p.getCurrentPosition() > 6500);
        // Pausing the activity stores the current position, so the saved value is past 6500.
        controller.pause();
        assertTrue(Store.resume(a, 1, url) > 6500);
    }

    @Test public void speedEpisodePickerAndRememberedSwitches() throws Exception {
        play(1, 0);
        List<String> speeds = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.speedBtn).performClick();
            // Each tap steps the speed through 1.25, 1.5, 2.0, 0.75 and back to 1.0, and the label
            // and the player's speed must agree.
            speeds.add(shown(R.id.speedBtn) + "=" + p.getPlaybackParameters().speed);
        }
        assertEquals(Arrays.asList("倍速 1.25x=1.25", "倍速 1.5x=1.5", "倍速 2.0x=2.0", "倍速 0.75x=0.75", "倍速 1.0x=1.0"), speeds);

        a.findViewById(R.id.epsBtn).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker marks the current episode, and choosing item 1 switches to episode 2.
        assertEquals(Arrays.asList("第1集（当前）", "第2集"), Arrays.asList(shadowOf(picker).getItems()));
        shadowOf(picker).clickOnItem(1);
        waitPlaying("第2集");

        // The ad mask is shown by default. Its button turns the mask off, and the auto-next button
        // turns continuous play off.
        assertEquals(View.VISIBLE, a.findViewById(R.id.adMask).getVisibility());
        a.findViewById(R.id.adMaskBtn).performClick();
        a.findViewById(R.id.autoNextBtn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.adMask).getVisibility());
        // A new player opened after destroying this one still shows both switches off, so they
        // were saved and not only applied.
        controller.pause().stop().destroy();
        play(1, 0);
        assertEquals(View.GONE, a.findViewById(R.id.adMask).getVisibility());
        assertEquals("遮广告条：关", shown(R.id.adMaskBtn));
        assertEquals("连播：关", shown(R.id.autoNextBtn));
    }

    @Test public void tapsToggleTheBarsDoubleTapsPauseAndADragSeeks() throws Exception {
        play(1, 1);
        waitPlaying("第2集");
        long t = SystemClock.uptimeMillis();
        // A single tap hides the bars that are visible while playing.
        touch(MotionEvent.ACTION_DOWN, 500, t);
        touch(MotionEvent.ACTION_UP, 500, t);
        waitFor("the bars hidden", () -> a.findViewById(R.id.topBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.centerBar).getVisibility());

        for (int i = 0; i < 2; i++) {
            t = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, 500, t);
            touch(MotionEvent.ACTION_UP, 500, t);
            // The two taps 100 ms apart count as a double tap. The first pass pauses playback and
            // the second resumes it.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            touch(MotionEvent.ACTION_DOWN, 500, SystemClock.uptimeMillis());
            touch(MotionEvent.ACTION_UP, 500, SystemClock.uptimeMillis());
            boolean playing = i == 1;
            waitFor(playing ? "playing again" : "paused", () -> p.isPlaying() == playing);
        }
        // The double taps do not bring the bars back.
        assertEquals(View.GONE, a.findViewById(R.id.topBar).getVisibility());

        long before = p.getCurrentPosition();
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 300, t);
        // A 300-pixel horizontal drag seeks forward by more than a second, and the hint shows the
        // position over the 00:08 duration.
        for (int x = 320; x <= 600; x += 20) touch(MotionEvent.ACTION_MOVE, x, t);
        touch(MotionEvent.ACTION_UP, 600, t);
        assertTrue(shown(R.id.hintView).matches("\\d\\d:\\d\\d / 00:08"));
        assertTrue(p.getCurrentPosition() > before + 1000);
    }

    @Test public void anUpwardSwipeBrightensOnTheLeftAndRaisesTheVolumeOnTheRight() throws Exception {
        play(1, 1);
        int w = a.findViewById(R.id.playerView).getWidth();
        swipeUp(w / 4f);
        // On the left side the upward swipe sets the window brightness, here ending at 0.8.
        assertEquals(0.8f, a.getWindow().getAttributes().screenBrightness, 0.01f);

        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Starting from volume 0, the swipe on the right raises it to (int)(max × 0.3); with a
        // maximum of 15 that is 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        swipeUp(w * 0.75f);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals((int) (max * 0.3f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
