/*
 * Robolectric tests for two prefs helpers: PrefsStore keeps int, long and string values under
 * encoded names and reads them back by their plain keys, and WifiSignalComparator orders Wi-Fi
 * scan results by signal level with the strongest first.
 */
package com.a.c.a.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesComeBackUnderAnEncodedName() {
        PrefsStore.putInt(context, "level", 7);
        // 1L << 40 is larger than any int, so reading it back intact shows the long is not cut
        // down to 32 bits.
        PrefsStore.putLong(context, "coins", 1L << 40);
        PrefsStore.putString(context, "name", "ann");

        assertEquals(7, PrefsStore.getInt2(context, "level", 0));
        assertEquals(1L << 40, PrefsStore.getLong2(context, "coins", 0));
        assertEquals("ann", PrefsStore.getString2(context, "name", null));
        // A key that was never put gives back the default that was passed in.
        assertEquals(-1, PrefsStore.getInt2(context, "never", -1));
        // Exactly the three entries put above are stored, so each key becomes one stored name.
        assertEquals(3, PrefsStore.getPrefs(context).getAll().size());
        // The plain key is absent from the stored names, so values are only reachable through the
        // encoded name.
        assertFalse(PrefsStore.getPrefs(context).contains("level"));
    }

    @Test
    public void scanResultsSortStrongestFirst() {
        List<ScanResult> results = new ArrayList<>();
        // The levels are given out of order so that the sort has to move them.
        for (int level : new int[] {-80, -40, -60}) {
            ScanResult result = new ScanResult();
            result.level = level;
            results.add(result);
        }
        Collections.sort(results, new WifiSignalComparator());

        List<Integer> levels = new ArrayList<>();
        for (ScanResult result : results) {
            levels.add(result.level);
        }
        // Levels are negative, and the least negative one, -40, is the strongest signal, so it
        // comes first.
        assertEquals(Arrays.asList(-40, -60, -80), levels);
    }
}
