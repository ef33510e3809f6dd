package com.PRIDATIA.SMPos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Android host's part for the tests: a device with mounted storage on which the program's
 * Activity is started through its normal lifecycle, and a main looper that runs until the
 * program settles. Everything else is the program's own code.
 */
final class AppHost {

    private AppHost() {
    }

    static Application launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        settle();
        return activity;
    }

    /** Launches the program and closes the help that a first start opens, by its header button as a user does. */
    static Application start() {
        Application activity = launch();
        for (android.app.Fragment shown : activity.getFragmentManager().getFragments()) {
            if (shown instanceof ProtocolDialog && ((ProtocolDialog) shown).getDialog() != null) {
                View close = ((ProtocolDialog) shown).getDialog().findViewById(R.id.header_txt_go);
                if (close != null) {
                    close.performClick();
                }
            }
        }
        settle();
        return activity;
    }

    /**
     * Runs the main looper, with its clock, until posted start-up and screen work is done. A check
     * prints on a thread of its own (PrintTask) that posts the check's close to the main looper, so
     * the looper runs again once that thread has ended.
     */
    static void settle() {
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            boolean waited = false;
            for (int i = 0; i < 250 && printing(); i++, waited = true) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            if (!waited) {
                return;
            }
        }
    }

    private static boolean printing() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(PrintTask.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the main looper until a stand-in received that many requests, and on for half a second
     * once they came, so that the program has read the stand-in's answer.
     */
    static void awaitRequests(List<String> received, int requests) throws Exception {
        for (int i = 0, after = 0; i < 110 && after < 10; i++) {
            Thread.sleep(50);
            settle();
            after += received.size() < requests ? 0 : 1;
        }
        Assert.assertTrue(received.toString(), received.size() >= requests);
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
