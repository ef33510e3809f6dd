package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ExpandableListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: the day close, function code 4 on the main page. With cash in the drawer the program first
 * offers to take it out, then asks to end the day; the journal of the shift is then closed
 * (record 51) and moved to the processed folder, &lt;yyyyMM&gt;/&lt;8 hex digits&gt;.prt, where the
 * service menu's sent_prot list shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class DayCloseTest {

    @Test
    public void dayCloseTakesTheCashOutAndArchivesTheProtocol() throws Exception {
        Application activity = ReportsUi.start();
        GoodsUi.type("250");
        GoodsUi.key(R.id.key_plus);
        GoodsUi.key(R.id.key_enter);
        ReportsUi.awaitJournal("(?s).*\ntype=35\t.*");

        ReportsUi.functionCode("4");
        Dialogs cashOut = GoodsUi.dialog(activity);
        assertTrue(GoodsUi.message(cashOut), GoodsUi.message(cashOut).endsWith("250.00"));
        // more than the drawer holds: the error is shown and the amount is asked again
        ((EditText) cashOut.getDialog().findViewById(R.id.msgbox_input1)).setText("300.00");
        GoodsUi.press(cashOut, 1);
        Dialogs noMoney = GoodsUi.dialogs(activity).stream().filter(GoodsUi::isError).findFirst()
                .orElseThrow(() -> new AssertionError("no error shown for a cash-out above the balance"));
        assertEquals(activity.getString(R.string.p_nomoney), GoodsUi.message(noMoney));
        GoodsUi.press(noMoney, 0);
        cashOut = GoodsUi.dialog(activity);
        assertTrue(GoodsUi.message(cashOut), GoodsUi.message(cashOut).endsWith("250.00"));
        GoodsUi.press(cashOut, 1);
        ReportsUi.awaitJournal("(?s).*\ntype=36\t.*");
        Dialogs endDay = GoodsUi.dialog(activity);
        assertEquals(activity.getString(R.string.idq_proend), GoodsUi.message(endDay));
        GoodsUi.press(endDay, 1);
        GoodsUi.press(GoodsUi.dialog(activity), 1);

        assertFalse("the live journal is gone", CacheSyncer.currentFile().exists());
        List<File> archived;
        try (Stream<java.nio.file.Path> walk = Files.walk(CacheSyncer.archiveFolder().toPath())) {
            archived = walk.map(java.nio.file.Path::toFile).filter(File::isFile).collect(Collectors.toList());
        }
        assertEquals(1, archived.size());
        File protocol = archived.get(0);
        assertTrue(protocol.getPath(), protocol.getName().matches("[0-9A-F]{8}\\.prt")
                && protocol.getParentFile().getName().matches("\\d{6}"));
        String text = ReportsUi.file(protocol);
        assertTrue(text, text.matches("(?s)SMPOS-JOURNAL 1\ntype=50\t.*\ntype=35\t[^\n]*\tsum=25000\t.*"
                + "\ntype=36\t[^\n]*\tsum=25000\t.*\ntype=51\t[^\n]*\n"));

        GoodsUi.key(R.id.sent_prot);
        ExpandableListView list = (ExpandableListView) GoodsUi.top().getScreenView().findViewById(R.id.prot_explist);
        assertNotNull(list);
        list.expandGroup(0);
        AppHost.settle();
        assertTrue(ReportsUi.screenTexts(), ReportsUi.screenTexts().contains(protocol.getName()));
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }
}
