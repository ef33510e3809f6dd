package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start, with Robolectric as the Android host: the Activity goes through create,
 * start and resume, the main looper runs until start-up settles, and the main page must show the
 * check-entry screen. With -Dstart.png=FILE it also writes a picture of the window and prints the
 * texts the screen shows (README: Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartProgramTest {

    @Test
    public void startsOnTheMainPageWithTheCheckEntryScreenCurrent() throws Exception {
        Application activity = AppHost.launch();
        assertTrue("current screen: " + AppContext.currentScreen, AppContext.currentScreen instanceof CheckEntryScreen);
        View content = activity.findViewById(1);
        assertNotNull(content);
        assertNotNull("main page pager shown", AppHost.find(content, Pager.class));
        // the first start opens the help; no message box (an error on the start path) is shown
        for (android.app.Fragment shown : activity.getFragmentManager().getFragments()) {
            assertFalse("message at start: " + shown, shown instanceof Dialogs);
        }
        // a fresh till is in limited mode: its key mask hides the Receipts key, not a digit
        View keys = activity.findViewById(R.id.buttongrid);
        assertEquals(View.VISIBLE, keys.findViewById(R.id.key_0).getVisibility());
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.key_checks).getVisibility());

        String png = System.getProperty("start.png");
        if (png != null) {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(png);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + file.getAbsolutePath());
            printTexts(root);
            for (android.app.Fragment shown : activity.getFragmentManager().getFragments()) {
                if (shown instanceof android.app.DialogFragment && ((android.app.DialogFragment) shown).getDialog() != null) {
                    System.out.println("-- " + shown.getClass().getSimpleName() + " --");
                    printTexts(((android.app.DialogFragment) shown).getDialog().getWindow().getDecorView());
                }
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
