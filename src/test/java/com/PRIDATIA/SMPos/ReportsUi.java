package com.PRIDATIA.SMPos;

import android.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The user's side of the report and protocol-log jobs: function codes typed on the main page, the
 * journal files the program writes, and the texts of the screen on top.
 */
final class ReportsUi {

    private ReportsUi() {
    }

    /**
     * Starts the program and answers what the first start shows as a user does: OK on the message
     * boxes, the close button of the help viewer.
     */
    static Application start() {
        Application activity = AppHost.start();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof Dialogs && ((Dialogs) fragment).getDialog() != null) {
                GoodsUi.press((Dialogs) fragment, 0);
            } else if (fragment instanceof ProtocolDialog && ((ProtocolDialog) fragment).getDialog() != null) {
                ((ProtocolDialog) fragment).getDialog().findViewById(R.id.header_txt_go).performClick();
                AppHost.settle();
            }
        }
        return activity;
    }

    /** Types the code then the % key on the main page: a function code. */
    static void functionCode(String code) {
        GoodsUi.type(code);
        GoodsUi.key(R.id.key_perc);
    }

    /** The live journal (check session) of the current shift. */
    static String journal() throws Exception {
        return file(CacheSyncer.currentFile());
    }

    /** Runs the main looper until the journal matches, at most 10 s (a cash move is journalled once the printer took it). */
    static void awaitJournal(String pattern) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!journal().matches(pattern) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            AppHost.settle();
        }
    }

    static String file(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The texts the screen on top shows, one per line. */
    static String screenTexts() {
        return GoodsUi.texts(GoodsUi.top().getScreenView());
    }
}
