package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The help viewer: the header's ? button on the service menu shows the help text from
 * assets/help/<lang>/, a help: link in it opens another page, and BACK goes back, then closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class HelpViewerTest {

    @Test
    public void showsTheHelpOfTheScreenAndFollowsAHelpLink() {
        Application activity = AppHost.start();
        SettingsDriver.answerStartMessages(activity);
        View content = activity.findViewById(1);
        content.findViewById(R.id.header_btn_go).performClick();
        AppHost.settle();
        pressVisibleHelpButton(content);

        List<ProtocolDialog> help = SettingsDriver.shown(activity, ProtocolDialog.class);
        assertEquals("help shown; messages: " + SettingsDriver.messages(activity), 1, help.size());
        TextView text = (TextView) help.get(0).getDialog().findViewById(R.id.helpText);
        // main_service has no file of its own: its help is main.txt ("Main screen").
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Main screen"));

        // The help files carry no help: link yet, so the test puts one on the shown text, made
        // as the viewer makes the links of a help file.
        LinkSpan link = new LinkSpan("help:settings", help.get(0).new LinkHandler());
        ((Spannable) text.getText()).setSpan(link, 0, 4, 0);
        link.onClick(text);
        AppHost.settle();
        assertEquals("", SettingsDriver.messages(activity));
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Settings"));

        SettingsDriver.pressBack(activity);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Main screen"));
        SettingsDriver.pressBack(activity);
        assertTrue("closed", SettingsDriver.shown(activity, ProtocolDialog.class).isEmpty());
    }

    /** Page 0 and page 1 both have a ? button: the one on the page shown is pressed. */
    private static void pressVisibleHelpButton(View root) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, "?", View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == R.id.header_btn && v.isShown()) {
                v.performClick();
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no ? button shown");
    }
}
