package com.rallavex.film;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FilmBackend;

/** Base of the screen tests: the backend stand-in runs, the app's response cache starts empty. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

    static FilmBackend backend;

    @Before public void standIn() throws Exception {
        if (backend == null) backend = FilmBackend.start();
        Field cache = Api.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        backend.requests.clear();
    }

    /** Stops the stand-in; the next test starts it again. */
    static void standInDown() {
        backend.stop();
        backend = null;
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    static void waitFor(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits, with the main looper held, until the stand-in has had the request: its reply waits. */
    static void logged(String request) throws InterruptedException {
        for (int i = 0; i < 1500 && !backend.requests.contains(request); i++) Thread.sleep(10);
        assertTrue(request, backend.requests.contains(request));
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** The texts of a row's children that show text, in order. */
    static List<String> texts(View row) {
        List<String> out = new ArrayList<>();
        ViewGroup g = (ViewGroup) row;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof TextView) out.add(((TextView) g.getChildAt(i)).getText().toString());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }
}
