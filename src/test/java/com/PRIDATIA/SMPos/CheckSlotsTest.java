package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job: several open checks at once. On the main page the RECEIPTS key opens the checks screen,
 * where a typed check number and Enter, or the arrow keys, switch to another check; the main page
 * then shows that check's lines and number, and each check keeps its own lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CheckSlotsTest {

    @Test
    public void eachCheckNumberShowsItsOwnLines() throws Exception {
        SaleAtTheTillTest.writeGoods(new int[] {1}, new String[] {"101"}, new String[] {"Bread"}, new int[] {1250});
        // with limited mode off (the RECEIPTS key needs it) the goods data folder is the external one
        Context app = RuntimeEnvironment.getApplication();
        File external = new File(app.getExternalFilesDir(null), app.getString(R.string.s_defaultsection));
        external.mkdirs();
        Files.copy(new File(new File(app.getFilesDir(), app.getString(R.string.s_defaultsection)), app.getString(R.string.sGoods)).toPath(),
                new File(external, app.getString(R.string.sGoods)).toPath());
        Application activity = GoodsUi.startUnlimited();
        GoodsUi.type("101");
        GoodsUi.key(R.id.key_enter);

        GoodsUi.key(R.id.key_checks);
        assertTrue(AppContext.currentScreen instanceof ChecksScreen);
        GoodsUi.type("2");
        GoodsUi.key(R.id.key_enter);
        String shown = GoodsUi.texts(activity.findViewById(1));
        assertTrue(shown, shown.contains("#2\n") && !shown.contains("12.50"));
        GoodsUi.type("3");
        GoodsUi.key(R.id.key_mul);
        GoodsUi.type("101");
        GoodsUi.key(R.id.key_enter);

        GoodsUi.key(R.id.key_checks);
        GoodsUi.type("1");
        GoodsUi.key(R.id.key_enter);
        shown = GoodsUi.texts(activity.findViewById(1));
        assertTrue(shown, shown.contains("#1\n") && shown.contains("Bread\n1\n12.50\n"));
        assertFalse(shown, shown.contains("37.50"));

        GoodsUi.key(R.id.key_checks);
        GoodsUi.key(R.id.key_toright);
        shown = GoodsUi.texts(activity.findViewById(1));
        assertTrue(shown, shown.contains("#2\n") && shown.contains("Bread\n3\n37.50\n"));
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }
}
