package com.PRIDATIA.SMPos;

import android.app.Fragment;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * What a user sees and touches on the goods screens: the screen on top of the program's screen
 * stack, the message boxes (Dialogs) it shows and their buttons, the BACK key, and goods put into
 * the store the way the editor's save puts them there (Basket.addRecord).
 */
final class GoodsUi {

    private GoodsUi() {
    }

    /**
     * Starts the program and closes the first-start message box (help) as a user would; an error
     * box at start, or the goods file not read, fails the test.
     */
    static Application start() {
        Application activity = AppHost.start();
        String goodsError = activity.getString(R.string.e_readgl);
        goodsError = goodsError.substring(0, goodsError.length() - 1);
        for (Dialogs dialog : dialogs(activity)) {
            if (isError(dialog) || message(dialog).startsWith(goodsError)) {
                throw new AssertionError("error at start: " + message(dialog));
            }
            press(dialog, 0);
        }
        return activity;
    }

    /** Whether the box was shown by Dialogs.showError* (icon type 3). */
    static boolean isError(Dialogs dialog) {
        try {
            Field field = Dialogs.class.getDeclaredField("iconType");
            field.setAccessible(true);
            return field.getInt(dialog) == 3;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the program with "Limited mode" (settings, dock page, key 111) switched off, as the
     * checks and documents screens need; a fresh till starts in limited mode.
     */
    static Application startUnlimited() {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("111", false).commit();
        return start();
    }

    /** The screen on top of the program's screen stack (Application.Screen keeps it private). */
    static Application.Screen top() {
        try {
            Field field = Application.Screen.class.getDeclaredField("screens");
            field.setAccessible(true);
            List<?> screens = (List<?>) field.get(null);
            return screens.isEmpty() ? null : (Application.Screen) screens.get(screens.size() - 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The message boxes now shown, oldest first. */
    static List<Dialogs> dialogs(Application activity) {
        List<Dialogs> shown = new ArrayList<>();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof Dialogs && ((Dialogs) fragment).getDialog() != null
                    && ((Dialogs) fragment).getDialog().isShowing()) {
                shown.add((Dialogs) fragment);
            }
        }
        return shown;
    }

    /** The newest message box; fails when none is shown. */
    static Dialogs dialog(Application activity) {
        List<Dialogs> shown = dialogs(activity);
        if (shown.isEmpty()) {
            throw new AssertionError("no message box shown");
        }
        return shown.get(shown.size() - 1);
    }

    static String message(Dialogs dialog) {
        return String.valueOf(((TextView) dialog.getDialog().findViewById(R.id.windowText)).getText());
    }

    /** Clicks button 0, 1 or 2 of a message box. */
    static void press(Dialogs dialog, int button) {
        int[] ids = {R.id.btn_msgbox_0, R.id.btn_msgbox_1, R.id.btn_msgbox_2};
        View view = dialog.getDialog().findViewById(ids[button]);
        if (view == null || view.getVisibility() != View.VISIBLE) {
            throw new AssertionError("button " + button + " not shown in: " + message(dialog));
        }
        view.performClick();
        AppHost.settle();
    }

    static void back(Application activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.settle();
    }

    static void key(int keyId) {
        AppContext.currentScreen.onKey(keyId);
        AppHost.settle();
    }

    static void type(String text) {
        for (char c : text.toCharArray()) {
            AppContext.currentScreen.onChar(c);
        }
        AppHost.settle();
    }

    /** A goods item stored as the editor's save stores a new one; returns the id the store gave. */
    static int storeItem(String name, long code, long price) {
        Basket.ItemRecord item = new Basket.ItemRecord();
        item.id = 1000000;
        item.name = name;
        item.code = code;
        item.stock = price;
        item.taxable = true;
        return AppContext.sessionManager.addRecord(item, false);
    }

    /** All visible texts under a view, one per line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
