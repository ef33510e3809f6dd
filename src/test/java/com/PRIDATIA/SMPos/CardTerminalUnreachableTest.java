/*
 * Checks that a card payment fails visibly and records no sale when nothing listens at the
 * terminal's port. It takes a free local port, starts the app pointed at it, sells one tea and
 * pays by card. It then expects exactly one dialog whose text mentions the refused connection, the
 * check still open with the tea price due, and a journal with a record 38 holding that text but no
 * record 12.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Card payment when the terminal cannot be reached: nothing listens at the configured address.
 * The program shows an error, records no payment, and the check stays open with its sum due.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CardTerminalUnreachableTest {

    @Test
    public void unreachableTerminalShowsAnErrorAndLeavesTheCheckOpen() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; closing the socket right away leaves
        // that port with no listener, so the terminal connection is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        Application activity = CardTerminal.startWithTerminalAt(port);
        CardTerminal.sellTea();
        CardTerminal.payByCard(activity, null);

        List<Dialogs> shown = CardTerminal.dialogs(activity);
        assertEquals(1, shown.size());
        String error = CardTerminal.message(shown.get(0));
        assertTrue(error, error.contains("Connection refused"));
        assertTrue("check still open", AppContext.checkSession.isOpen);
        assertEquals(CardTerminal.TEA_PRICE, AppContext.checkSession.main.due);
        String journal = CardTerminal.journal();
        assertFalse(journal, journal.contains("\ntype=12\t"));
        assertTrue(journal, journal.matches("(?s).*\ntype=38\t[^\n]*text=" + Pattern.quote(error) + "\t.*"));
    }
}
