package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The day close is refused while a check is open: the service menu's day_close says to close all
 * checks first and writes nothing, and on the main page a number then % in an open check is a
 * percent entry, not function code 4. The check is opened as a user does it: an item made in the
 * product editor, then its barcode typed and Enter (the barcode comes from the back office's
 * extra-barcodes table, barcodes.dat in the data folder, made here by the test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class DayCloseRulesTest {

    @Test
    public void dayCloseIsRefusedWhileACheckIsOpen() throws Exception {
        File data = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Main");
        data.mkdirs();
        Files.write(new File(data, "barcodes.dat").toPath(),
                "{\"AddBCArray\":[{\"localCode\":1000,\"BCArray\":[7]}]}".getBytes(StandardCharsets.UTF_8));
        Application activity = ReportsUi.start();
        GoodsUi.key(R.id.key_goods);
        GoodsUi.top().getScreenView().findViewById(R.id.header_logo).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.button1));
        AppHost.settle();
        View editor = GoodsUi.top().getScreenView();
        ((EditText) editor.findViewById(R.id.fr1text1)).setText("Green tea");
        ((EditText) editor.findViewById(R.id.fr1text5)).setText("12.50");
        GoodsUi.back(activity);
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        GoodsUi.back(activity);
        GoodsUi.type("7");
        GoodsUi.key(R.id.key_enter);
        assertTrue("check open", AppContext.checkSession.isOpen);
        String journal = ReportsUi.journal();

        GoodsUi.key(R.id.day_close);
        Dialogs refusal = GoodsUi.dialog(activity);
        assertEquals(activity.getString(R.string.e_closeallchecks), GoodsUi.message(refusal));
        GoodsUi.press(refusal, 0);
        assertEquals(journal, ReportsUi.journal());

        ReportsUi.functionCode("4");
        assertTrue("no day close asked", GoodsUi.dialogs(activity).isEmpty());
        assertTrue(ReportsUi.screenTexts(), ReportsUi.screenTexts().contains("4.00 %"));
        assertEquals(journal, ReportsUi.journal());
        assertTrue("check still open", AppContext.checkSession.isOpen);
    }
}
