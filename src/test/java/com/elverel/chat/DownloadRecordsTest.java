/*
 * Checks how DownloadRecords caps and orders its stored list and how it formats sizes, using the
 * Robolectric application as context.
 */
package com.elverel.chat;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadRecordsTest {

    @Test
    public void keepsTheLatest200NewestFirst() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // There are 201 adds with sizes 0 to 200. The list keeps 200 newest first, so f200 is at
        // index 0, f1 at index 199, and the oldest, f0, is gone.
        for (int i = 0; i < 201; i++) DownloadRecords.add(ctx, "f" + i, null, null, i);
        JSONArray list = DownloadRecords.load(ctx);
        assertEquals(200, list.length());
        assertEquals("f200", list.getJSONObject(0).getString("n"));
        assertEquals("f1", list.getJSONObject(199).getString("n"));
        // A null path is stored as an empty string.
        assertEquals("", list.getJSONObject(0).getString("p"));
    }

    @Test
    public void humanSizeUsesBinaryUnits() {
        // Sizes of zero or less give an empty string. Below 1024 the size is shown in whole bytes,
        // KB and MB get one decimal, and GB gets two.
        assertEquals("", DownloadRecords.humanSize(0));
        assertEquals("", DownloadRecords.humanSize(-5));
        assertEquals("1023 B", DownloadRecords.humanSize(1023));
        assertEquals("1.5 KB", DownloadRecords.humanSize(1536));
        assertEquals("2.0 MB", DownloadRecords.humanSize(2L * 1024 * 1024));
        assertEquals("3.00 GB", DownloadRecords.humanSize(3L * 1024 * 1024 * 1024));
    }
}
