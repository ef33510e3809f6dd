package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The checks database and the report-copy print: the Z report comes in through the JSON LAN API
 * while printer 1 has the tax-server register (fiscal-server type 1, TaxServerTill), which answers
 * with the report; the program stores it in the checks database (CacheSyncer.storeCheck, on the
 * server's thread) and closes the shift. The user opens the sent protocols, picks the closed
 * shift, and its info screen, having found the report through the checks database, offers "print a
 * report copy"; the copy reaches receipt printer 1 (the test's network printer) with the stored
 * lines, without an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CheckCopyTest {

    private TaxServerTill till;

    @After
    public void close() throws Exception {
        till.close();
    }

    @Test
    public void storedShiftReportIsFoundAndPrintedAsACopy() throws Exception {
        till = new TaxServerTill();
        Application activity = till.activity;
        List<Dialogs> before = FiscalKeys.dialogs(activity);

        JSONObject answer = till.request("ZREPORT", new JSONObject());
        assertEquals(answer.toString(), "2", answer.getString("RcptFN"));
        AppHost.settle();

        activity.findViewById(R.id.sent_prot).performClick();
        AppHost.settle();
        ExpandableListView months = Application.Screen.find(ProtocolListFragment.class.getName()).getScreenView().findViewById(R.id.prot_explist);
        months.expandGroup(0);
        months.performItemClick(null, 1, 0);
        AppHost.settle();
        Application.Screen info = Application.Screen.find(ProtInfoFragment.class.getName());
        assertNotNull("protocol info screen", info);
        View logo = info.getScreenView().findViewById(R.id.header_logo);
        View.OnClickListener help = shadowOf(logo).getOnClickListener();
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(logo).getOnClickListener() == help && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        logo.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("copy menu shown", menu);
        assertEquals(activity.getString(R.string.ids_printreportcopy), menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));

        end = System.currentTimeMillis() + 10000;
        while (!printed().contains("Sales total") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        AppHost.settle();
        String text = printed();
        assertTrue(text, text.contains(activity.getString(R.string.p_checkcopy)));
        assertTrue(text, text.contains("Z report 1"));
        List<Dialogs> shown = FiscalKeys.dialogs(activity);
        shown.removeAll(before);
        assertEquals("dialogs after the copy: " + (shown.isEmpty() ? "" : FiscalKeys.text(shown.get(0))), 0, shown.size());
    }

    private String printed() {
        return till.printer.received();
    }
}
