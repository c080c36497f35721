/*
 * Plays a list of episode URLs in one ExoPlayer behind a hand-built overlay with tap, double-tap
 * and swipe gestures, and remembers where playback stopped. onCreate reads the urls, names, index,
 * videoId and title extras, wires the buttons and listeners, then calls playIndex. playIndex is
 * the one place that loads an episode: it updates the label, cancels any pending countdown, asks
 * Store for a resume position, and picks either a direct or an HLS media item. When an episode
 * ends, the player listener either starts a five-second countdown that calls playIndex for the
 * next episode or shows a hint. Progress goes to Store every 5 seconds from a task on the main
 * Handler, and again on pause and destroy; the same Handler runs the countdown and hint timers,
 * and all of them are cleared in onDestroy.
 */
package com.rallavex.film;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * 播放器页：
 * 1) 操作：单击显示/隐藏控制条、双击 暂停/播放、左右滑动 快进/快退、左半屏上下滑 亮度、右半屏上下滑 音量。
 * 2) "遮广告条"按钮一键遮住画面底部。
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Read once when the class loads; the system property overrides the built-in default host used
     * by resolveUrl.
     */
    private static final String SITE = System.getProperty("rallavex.site", "https://films.example");
    private static final int AD_SKIP_SEC = 12;   // hls.php 的 s 参数（秒）
    /**
     * speedIdx indexes this array, so its order has to match the cycle table in the speed button
     * handler.
     */
    private static final float[] SPEEDS = {0.75f, 1f, 1.25f, 1.5f, 2f};

    private ExoPlayer player;
    private PlayerView playerView;
    private TextView titleView, epName, hintView;
    private LinearLayout topBar, bottomBar, centerBar;
    private View adMask;
    private Button playPauseBtn, speedBtn, autoNextBtn;
    private TextView countdownView;  // 自动连播倒计时（点它取消）
    private boolean autoNext = true; // 自动连播开关（读 Store.autoNextOn，切换时同步存盘）
    private Runnable countdownTick;  // 倒计时每秒一次的回调；cancelCountdown 用它停表
    /**
     * Seconds still left in the running countdown; it is only meaningful while countdownTick is
     * non-null.
     */
    private int countLeft = 0;

    /**
     * Starts as an empty array so that length checks stay valid when the intent carries no extras.
     */
    private String[] urls = new String[0];
    private String[] names = new String[0];
    private int index = 0;
    private int videoId = 0;   // 详情集合页带来的影片 id，用于续播缓存；0=直进无续播
    private AudioManager audio;

    /**
     * Index 1 is 1x, which matches the player's default speed.
     */
    private int speedIdx = 1;
    /**
     * Captured on each ACTION_DOWN, so a vertical swipe always adjusts relative to the value at
     * touch start.
     */
    private float startBrightness;
    private int startVolume;

    private final Handler main = new Handler(Looper.getMainLooper());
    // 续播：每 5 秒把当前进度写入缓存
    private final Runnable saveTick = new Runnable() {
        @Override public void run() { savePosition(); main.postDelayed(this, 5000); }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // 播放时屏幕常亮

        playerView = findViewById(R.id.playerView);
        titleView = findViewById(R.id.titleView);
        epName = findViewById(R.id.epName);
        hintView = findViewById(R.id.hintView);
        playPauseBtn = findViewById(R.id.playPauseBtn);
        speedBtn = findViewById(R.id.speedBtn);
        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);
        centerBar = findViewById(R.id.centerBar);

        String[] urls = getIntent().getStringArrayExtra("urls");
        String[] names = getIntent().getStringArrayExtra("names");
        if (urls != null) this.urls = urls;
        if (names != null) this.names = names;
        // Defaults to 0; an index out of range makes playIndex show a hint and load nothing.
        this.index = getIntent().getIntExtra("index", 0);   // 进来时的择集优先（续播由 playIndex 内部从缓存 seek）
        this.videoId = getIntent().getIntExtra("videoId", 0);  // detail 集合页传来；直进=0 不续播
        String t = getIntent().getStringExtra("title");
        titleView.setText(t == null ? "" : t);

        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The player must exist before setupGestures, the listener and playIndex run, because all
        // of them use it directly.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setUseController(false);     // 用自己画的控制条
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // A next episode exists only when index is below the last slot; for example,
                    // with 3 URLs only indexes 0 and 1 lead on.
                    if (index < PlayerActivity.this.urls.length - 1) {
                        if (autoNext) startCountdown();            // 自动连播：倒计时后播下一集
                        else showHint("本集播完，点“下一集”继续");   // 关掉连播：手动下一集
                    } else {
                        showHint("已经是最后一集");
                    }
                }
                // Runs on every state change, so the button text follows buffering and end states
                // as well as taps.
                playPauseBtn.setText(player.isPlaying() ? "暂停" : "播放");
            }
        });

        setupGestures();

        playPauseBtn.setOnClickListener(v -> {
            if (player.isPlaying()) { player.pause(); playPauseBtn.setText("播放"); }
            else { player.play(); playPauseBtn.setText("暂停"); }
        });
        findViewById(R.id.prevBtn).setOnClickListener(v -> {
            if (index > 0) playIndex(index - 1); else showHint("已经是第一集");
        });
        findViewById(R.id.nextBtn).setOnClickListener(v -> {
            if (index < this.urls.length - 1) playIndex(index + 1); else showHint("已经是最后一集");
        });
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        speedBtn.setOnClickListener(v -> {
            // 1x → 1.25x → 1.5x → 2x → 0.75x → 1x 循环
            int[] cycle = {1, 2, 3, 4, 0};
            // For example, speedIdx 4 (2x) sits at cycle position 3, so the next value is cycle[4]
            // = 0, which is 0.75x.
            int cur = 0; for (int i = 0; i < cycle.length; i++) if (cycle[i] == speedIdx) cur = i;
            speedIdx = cycle[(cur + 1) % cycle.length];
            player.setPlaybackSpeed(SPEEDS[speedIdx]);
            speedBtn.setText("倍速 " + SPEEDS[speedIdx] + "x");
            showHint("当前倍速 " + SPEEDS[speedIdx] + "x");
        });
        findViewById(R.id.epsBtn).setOnClickListener(v -> showEpisodePicker());

        // 底部广告遮罩：用户勾选"遮广告条"就遮住；Store 持久化
        adMask = findViewById(R.id.adMask);
        Button maskBtn = findViewById(R.id.adMaskBtn);
        applyMask(Store.adMaskOn(this), maskBtn);
        maskBtn.setOnClickListener(v -> {
            // The current visibility of the mask is the source of truth, not the stored
            // preference, so the toggle always flips what is on screen.
            boolean nowOn = adMask.getVisibility() != View.VISIBLE;
            Store.setAdMask(this, nowOn);
            applyMask(nowOn, maskBtn);
            showHint(nowOn ? "已遮挡底部广告条" : "已取消遮挡");
        });

        // 自动连播 [开/关] 开关：记住偏好到 Store；点它在 [开] ↔ [关] 间切换
        autoNextBtn = findViewById(R.id.autoNextBtn);
        countdownView = findViewById(R.id.nextCountdown);
        autoNext = Store.autoNextOn(this);
        // applyAutoNext has to run after autoNextBtn is assigned, because it returns early while
        // the button is null.
        applyAutoNext();
        autoNextBtn.setOnClickListener(v -> {
            autoNext = !autoNext;
            Store.setAutoNext(this, autoNext);
            applyAutoNext();
            if (!autoNext) { cancelCountdown(); showHint("已关闭自动连播"); }
            else showHint("已开启自动连播：播完自动进下一集");
        });
        // 点倒计时数字 = 取消这次自动播放（不关连播开关）
        countdownView.setOnClickListener(v -> { cancelCountdown(); showHint("已取消本次自动播放"); });

        // Called last, because playIndex needs the player, epName, playPauseBtn and countdownView
        // to be ready.
        playIndex(index);
        // saveTick reposts itself, so this single post starts a loop that lasts until onDestroy
        // clears the Handler.
        main.postDelayed(saveTick, 5000);   // 每 5 秒存一次续播进度
    }

    // ---------- 手势：单击 / 双击 / 左右滑 / 上下滑（左亮右音） ----------
    private void setupGestures() {
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleBars(); return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (player.isPlaying()) player.pause(); else player.play();
                playPauseBtn.setText(player.isPlaying() ? "暂停" : "播放");
                return true;
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Without the first event there is no starting point for a vertical swipe, so the
                // gesture is ignored.
                if (e1 == null) return false;
                float ax = Math.abs(dx), ay = Math.abs(dy);
                // These fallback sizes apply before layout and keep the divisions below away from
                // zero.
                int w = playerView.getWidth() > 0 ? playerView.getWidth() : 1080;
                int h = playerView.getHeight() > 0 ? playerView.getHeight() : 1920;
                // An axis wins only when it is 1.5 times larger; for example, dx 10 and dy 8 do
                // nothing, which keeps diagonal drags inert.
                if (ax > ay * 1.5f) {
                    // 左右滑 → 快进/快退
                    long pos = player.getCurrentPosition();
                    // dx is the step to the left. Example: with w = 1080, a 54 px step to the right
                    // moves the position on by 6000 ms. The target is clamped at 0 and never goes
                    // negative.
                    long d = (long) (-dx / w * 120000);   // 整屏宽度滑动 ≈ 120 秒
                    long target = Math.max(0, pos + d);
                    player.seekTo(target);
                    showHint(fmt(target) + " / " + fmt(player.getDuration()));
                } else if (ay > ax * 1.5f) {
                    // 上下滑：左半亮度 / 右半音量; frac is the whole swipe since the touch went
                    // down, upward positive, added to the values read then.
                    float frac = (e1.getY() - e2.getY()) / h;
                    // Which side of the screen the touch started on decides brightness (left) or
                    // volume (right).
                    if (e1.getX() < w / 2f) {
                        // This re-reads the window brightness only when the value captured at
                        // touch-down is exactly 0.
                        startBrightness = startBrightness == 0 ? getWindow().getAttributes().screenBrightness : startBrightness;
                        if (startBrightness < 0) startBrightness = 0.5f;
                        // Clamped to [0.05, 1], so a swipe can never fully black out the screen.
                        float next = Math.max(0.05f, Math.min(1f, startBrightness + frac * 1.5f));
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.screenBrightness = next;
                        getWindow().setAttributes(lp);
                        showHint("亮度 " + (int) (next * 100) + "%");
                    } else {
                        // A starting volume of -1 means not yet read for this touch.
                        if (startVolume < 0) startVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // At least 1, so the percentage in the hint never divides by zero.
                        int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                        // Example: with max = 15 and h = 1920, a swipe 128 px up gives frac ≈ 0.067,
                        // which adds 1 step.
                        int next = Math.max(0, Math.min(max, startVolume + (int) (frac * max * 1.5f)));
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0);
                        // For example, next = 8 with max = 15 shows 53%.
                        showHint("音量 " + (int) (next * 100f / max) + "%");
                    }
                }
                return true;
            }
        });
        playerView.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Resetting to -1 makes the first right-side vertical scroll read the current
                // stream volume once.
                startVolume = -1;
                // 当前亮度（窗口私有亮度；-1 表示跟随系统，按 0.5 起算）
                startBrightness = getWindow().getAttributes().screenBrightness;
                if (startBrightness < 0) startBrightness = 0.5f;
            }
            gd.onTouchEvent(e);
            // Consuming every event means PlayerView's own touch handling never runs, and the
            // gesture detector sees the whole sequence.
            return true;
        });
    }

    private void toggleBars() {
        // The top bar's visibility acts as the shared state, so all three bars always show or hide
        // together.
        boolean show = (topBar.getVisibility() != View.VISIBLE);
        topBar.setVisibility(show ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        centerBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // 自动连播开关按钮：开 = 播完自动进下一集；关 = 播完等手动
    private void applyAutoNext() {
        if (autoNextBtn == null) return;
        autoNextBtn.setText(autoNext ? "连播：开" : "连播：关");
        autoNextBtn.setContentDescription(autoNext ? "自动连播已开启，播完自动进下一集" : "自动连播已关闭");
    }

    // 播完进下一集前的 5 秒倒计时；点 countdownView 可取消
    private void startCountdown() {
        if (countdownView == null) return;   // 没有倒计时控件就不倒数
        // Clears any earlier countdown, so two tick loops never run at once.
        cancelCountdown();
        countLeft = 5;
        countdownView.setVisibility(View.VISIBLE);
        updateCountdownText();
        countdownTick = new Runnable() {
            @Override public void run() {
                countLeft--;
                // Five ticks one second apart take countLeft from 5 to 0; the fifth tick hides the
                // view and loads the next episode if one still exists.
                if (countLeft <= 0) {
                    countdownView.setVisibility(View.GONE);
                    if (index < urls.length - 1) playIndex(index + 1);
                } else {
                    updateCountdownText();
                    main.postDelayed(this, 1000);
                }
            }
        };
        main.postDelayed(countdownTick, 1000);
    }
    private void updateCountdownText() {
        String txt = countLeft + " 秒后自动播放下一集（点这里取消）";
        countdownView.setText(txt);
        countdownView.setContentDescription(txt);
    }
    // 取消倒计时（点倒计时数字会调）
    private void cancelCountdown() {
        // Removing the callback stops further ticks, and nulling the field marks that no countdown
        // is active.
        if (countdownTick != null) { main.removeCallbacks(countdownTick); countdownTick = null; }
        if (countdownView != null) countdownView.setVisibility(View.GONE);
    }

    // 显示/隐藏底部广告遮罩 + 同步按钮文字
    private void applyMask(boolean on, Button btn) {
        if (adMask == null) return;
        adMask.setVisibility(on ? View.VISIBLE : View.GONE);
        if (btn != null) btn.setText(on ? "遮广告条：开" : "遮广告条：关");
        if (on) {
            // 按屏幕高度 12% 自适应占位，至少 48px
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            ViewGroup.LayoutParams lp = adMask.getLayoutParams();
            // For example, a 2400 px screen gives 288 px, while a 300 px screen gives 36 px, which
            // is raised to 48.
            lp.height = Math.max(48, (int) (screenHeight * 0.12f));
            adMask.setLayoutParams(lp);
        }
    }

    // 直链视频文件 -> 原样；其它 -> 走线上 hls.php
    private String resolveUrl(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        // Case-insensitive match on a file extension at the end, with an optional query;
        // "a.MP4?t=1" matches, "a.m3u8" does not.
        if (raw.matches("(?i).*\\.(mp4|mkv|flv|avi|mov)(\\?.*)?$")) return raw;
        // Uri.encode percent-encodes the raw URL so that it fits inside the single u query
        // parameter.
        return SITE + "/hls.php?u=" + Uri.encode(raw) + "&s=" + AD_SKIP_SEC;
    }

    private String fmt(long ms) {
        // Negative input prints as 00:00. For example, 3725000 ms gives "1:02:05", and 65000 ms
        // gives "01:05".
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = (s % 3600) / 60, ss = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, ss) : String.format("%02d:%02d", m, ss);
    }

    private void showHint(String s) {
        hintView.setText(s);
        hintView.setVisibility(View.VISIBLE);
        // Removing the pending hide first restarts the 1800 ms timer, so a burst of hints stays
        // visible until the last one has aged.
        main.removeCallbacks(hideHint);
        main.postDelayed(hideHint, 1800);
    }
    private final Runnable hideHint = () -> hintView.setVisibility(View.GONE);

    // ---------- 集数选择 ----------
    private void showEpisodePicker() {
        // The picker is built from names, so with no names there is no picker even when URLs
        // exist.
        if (names.length == 0) return;
        String[] items = new String[names.length];
        for (int i = 0; i < names.length; i++) items[i] = names[i] + (i == index ? "（当前）" : "");
        new AlertDialog.Builder(this)
                .setTitle("选集（共 " + names.length + " 集）")
                .setItems(items, (d, which) -> playIndex(which))
                .setNegativeButton("关闭", null)
                .show();
    }

    private void playIndex(int i) {
        if (urls.length == 0 || i < 0 || i >= urls.length) { showHint("没有可播放的地址"); return; }
        // index changes only after the bounds check, so a rejected call leaves the current episode
        // in place.
        index = i;
        cancelCountdown();    // 切集：取消上一集可能还在跑的倒计时
        String raw = urls[i];
        // When names is shorter than urls, a one-based label is built from the position.
        String nm = (i < names.length) ? names[i] : ("第" + (i + 1) + "集");
        epName.setText(nm + "  (" + (i + 1) + "/" + urls.length + ")");
        epName.setContentDescription("正在播放 " + nm);
        // 续播：起播前读上次进度，超过 5 秒才 seek
        long startMs = (videoId > 0) ? Store.resume(this, videoId, raw) : 0;
        // 直链视频文件直接播，其它按 HLS 走 hls.php
        MediaItem item = (raw != null && raw.matches("(?i).*\\.(mp4|mkv|flv|avi|mov)(\\?.*)?$"))
                ? MediaItem.fromUri(raw)
                : new MediaItem.Builder().setUri(resolveUrl(raw)).setMimeType(MimeTypes.APPLICATION_M3U8).build();
        player.setMediaItem(item);
        player.prepare();
        // Positions of 5 seconds or less are ignored, so playback starts from the beginning.
        if (startMs > 5000) { player.seekTo(startMs); showHint("已从上次位置 " + fmt(startMs) + " 继续播放"); }
        player.play();
        playPauseBtn.setText("暂停");
    }

    // 把当前位置写入续播缓存（每 5 秒 + 暂停/退出各存一次；不足 3 秒不存）
    private void savePosition() {
        // Nothing is saved without a videoId or a valid index; positions of 3 seconds or less are
        // skipped by the next check.
        if (videoId <= 0 || index < 0 || index >= urls.length) return;
        long pos = (player == null) ? 0 : player.getCurrentPosition();
        if (pos > 3000) Store.saveResume(this, videoId, urls[index], pos);
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the countdown, so the next episode cannot start while the page is in the
        // background.
        cancelCountdown();    // 切后台：取消倒计时
        savePosition();       // 离开播放器页：把当前进度写入缓存
        if (player != null) player.pause();
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        // Saving has to come before release, because savePosition reads the player and treats a
        // null player as position 0.
        savePosition();       // 退出前再存一次
        // Passing null removes everything posted to this Handler, including saveTick,
        // countdownTick and hideHint.
        main.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
    }
}
