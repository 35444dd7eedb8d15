package com.norrotec.rplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.downloader.DownloadUtil;
import com.norrotec.rplayer.features.channels.PlaylistManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Small helpers shared by the screen tests. */
public final class Ui {

    private Ui() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds, for work on other threads. */
    public static void await(BooleanSupplier condition) {
        await(condition, 20000, Duration.ofMillis(10));
    }

    /** As await(condition), with a limit in real milliseconds and the main looper's clock moved by step each round. */
    public static void await(BooleanSupplier condition, long timeoutMillis, Duration step) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The next activity the app started, checked to be of the given class. */
    public static Intent next(Class<? extends Activity> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity as the system does: one that finishes in onCreate is never shown. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        idle();
        return controller.get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static Dialog dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** The first view of the given type in the tree under root. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types text into the dialog's first edit field. */
    public static void type(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
    }

    /**
     * Lets go of the process-wide download engine, whose cache folder belongs to one test's
     * application, so the next user builds it again.
     */
    public static void releaseDownloads() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {DownloadUtil.class, DownloadTracker.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            if (f.get(null) instanceof DownloadUtil util) {
                try {
                    util.getDownloadManager().release();
                    util.getDownloadCache().release();
                } catch (RuntimeException e) {
                    // Built for an earlier test's application, whose receivers are gone.
                }
            }
            f.set(null, null);
        }
    }

    /**
     * Starts the stand-in server (once per run) and sets up the channel catalogue's manager for context with its
     * loaded lists dropped, as at a fresh start; returns the server.
     */
    public static StubServer freshCatalogue(Context context) {
        try {
            StubServer server = StubServer.start();
            PlaylistManager.init(context);
            PlaylistManager.getInstance().invalidateCache();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lays the list out tall enough for every row (which may ask for the next page). */
    public static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** Lays the list out tall enough for every row and returns the row at position. */
    public static View row(RecyclerView list, int position) {
        return layout(list).findViewHolderForAdapterPosition(position).itemView;
    }

    public static void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
        idle();
    }
}
