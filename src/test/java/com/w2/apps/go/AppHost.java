package com.w2.apps.go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Host;

/**
 * The app's screens run as a person runs them (tests and the start command): the host's part (Bluetooth, permissions,
 * media info for MediaPlayer, a tone for the microphone), the views of every window, taps and drags as touch events,
 * real time passing on the main looper, and the activities the app starts.
 */
public final class AppHost {
    private AppHost() {
    }

    /** A landscape phone screen, Bluetooth on, permissions, media and microphone. */
    public static void setUp() {
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        Host.setUp();
        ShadowChoreographer.setPaused(true);   // frames as the clock passes: a running view animation moves no clock
        // Every media source reports 40000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {   // a 500 Hz tone, 16-bit little-endian at 8 kHz, in real time
                    // Even bytes are the low byte, always 0. The odd, high bytes carry the sine
                    // with amplitude 40.
                    data[offset + i] = (byte) (i % 2 == 0 ? 0 : 40 * Math.sin(Math.PI * i / 16));
                }
                try {
                    // 8 kHz of 16-bit samples is 16 bytes per ms, so a read of 3200 bytes takes
                    // 200 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Lets ms of real time pass, the main looper's clock keeping up and the windows drawn as a display draws them. */
    public static void idle(long ms) {
        long start = System.currentTimeMillis(), clock = SystemClock.uptimeMillis();
        for (long real = 0; ; real = System.currentTimeMillis() - start) {
            // How far the looper clock trails real time. Each pass advances the clock by that
            // much, never backwards.
            long behind = real - (SystemClock.uptimeMillis() - clock);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
            screen();   // drawing runs the views' animations (the drawer's)
            if (real >= ms) {   // the clock has caught up with the whole time passed
                return;
            }
            try {
                // About 20 ms between passes, so the screen is drawn at roughly 50 frames a
                // second. idle(0) still makes one pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets real time pass, as idle does, until the condition holds; fails after Host.TIMEOUT_MS. */
    public static void idleUntil(BooleanSupplier condition) {
        // waited counts the 50 ms steps, not real time. Each idle(50) takes at least 50 ms, so the
        // real wait can be longer than Host.TIMEOUT_MS.
        for (long waited = 0; !condition.getAsBoolean(); waited += 50) {
            if (waited > Host.TIMEOUT_MS) {
                throw new AssertionError("still waiting after " + Host.TIMEOUT_MS + " ms");
            }
            idle(50);
        }
    }

    /** Whether the condition comes to hold within ms of real time (the main looper run meanwhile). */
    public static boolean within(long ms, BooleanSupplier condition) {
        try {
            Host.waitUntil(ms, condition);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The root views of every window (activities and dialogs), the topmost first. */
    public static List<View> windows() {
        // A copy of the window manager's list, in the order windows were added, so reversing it
        // does not touch that list.
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(),
                "mViews"));
        Collections.reverse(roots);
        return roots;
    }

    /** The views of a tree, parents before children. */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        // The list grows while it is walked, giving a breadth-first order.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    all.add(group.getChildAt(c));
                }
            }
        }
        return all;
    }

    /**
     * The shown view the spec names, topmost window first: "id" (its id name), "id:N" (the N-th such) or "id@label"
     * (the one whose nearest ancestor showing a text shows that label, e.g. a list row's name); null if none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(String spec) {
        String[] at = spec.split("@", 2), nth = at[0].split(":", 2);
        // An unknown id name gives 0, which never matches, so find returns null. A non-number
        // after ":" throws NumberFormatException.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(nth[0], "id", "com.w2.apps.go");
        int n = nth.length > 1 ? Integer.parseInt(nth[1]) : 1;
        for (View root : windows()) {
            for (View v : views(root)) {
                // n counts down only on views that match. "id:0" or a negative N never reaches 0
                // and gives null.
                if (id != 0 && v.getId() == id && v.isShown() && (at.length == 1 || at[1].equals(label(v)))
                        && --n == 0) {
                    return (T) v;
                }
            }
        }
        return null;
    }

    /** The shown view the spec names; fails if there is none. */
    public static <T extends View> T shown(String spec) {
        T view = find(spec);
        if (view == null) {
            throw new AssertionError("no view " + spec + " shown");
        }
        return view;
    }

    private static String label(View v) {
        // v is searched first, then each ancestor's whole subtree, each breadth-first. The first
        // shown, non-empty TextView wins.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            for (View c : views(p)) {
                if (c instanceof TextView && c.isShown() && ((TextView) c).length() > 0) {
                    return ((TextView) c).getText().toString();
                }
            }
        }
        return null;
    }

    /** A finger down and up on the view's centre. */
    public static void tap(View v) {
        press(v).up(0, 0);
    }

    /** A finger put on the view's centre: the touch enters its window at the root, as a person's does. */
    public static Finger press(View v) {
        return new Finger(v);
    }

    public static final class Finger {
        private final View root;
        private final float x, y;
        /**
         * Every event of this finger shares this down time, so they form one gesture.
         */
        private final long down = SystemClock.uptimeMillis();

        private Finger(View v) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // a frame: the view laid out
            // cx and cy start relative to v's parent. The loop adds each parent's offset up to the
            // root, leaving coordinates relative to the root, where dispatch begins.
            float cx = (v.getLeft() + v.getRight()) / 2f, cy = (v.getTop() + v.getBottom()) / 2f;
            View in = v;
            for (; in.getParent() instanceof View; in = (View) in.getParent()) {   // the centre stays put in a rotation
                cx += ((View) in.getParent()).getLeft() - ((View) in.getParent()).getScrollX();
                cy += ((View) in.getParent()).getTop() - ((View) in.getParent()).getScrollY();
            }
            root = in;
            x = cx;
            y = cy;
            send(MotionEvent.ACTION_DOWN, 0, 0);
        }

        /** Moves the finger to (dx, dy) from where it went down. */
        public Finger move(float dx, float dy) {
            send(MotionEvent.ACTION_MOVE, dx, dy);
            return this;
        }

        public void up(float dx, float dy) {
            send(MotionEvent.ACTION_UP, dx, dy);
        }

        private void send(int action, float dx, float dy) {
            // Each event is recycled after dispatch, so none is held past this call.
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx, y + dy, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // a frame: what the touch changed
        }
    }

    /** The screen: every window drawn on one bitmap, the bottom one first, smaller (dialog) windows centred. */
    public static Bitmap screen() {
        List<View> roots = windows();
        if (roots.isEmpty()) {
            return null;
        }
        Collections.reverse(roots);
        View base = roots.get(0);
        // Sized by the bottom window. Math.max(1, ...) keeps an unlaid-out window from giving a
        // zero size, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            int save = canvas.save();
            // A 300 px wide dialog on a 640 px screen is shifted (640 - 300) / 2 = 170 px.
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        return bitmap;
    }

    /** Starts an activity the app asked for, as the system does. */
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            // Needs an explicit intent, because the class comes from its component.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
