/*
 * Checks that EmLocalStorage keeps key-value pairs in an SQLite database shared by every instance
 * built on the same Context. A later instance sees the last write, and a key never set reads as
 * null.
 */
package com.drarino.appkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmLocalStorageTest {

    @Test
    public void valuesSavedAreReadBackFromSqliteByANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        // Two separate instances write the same key. The reread below expects "second", so a later
        // write replaces the earlier value for that key.
        new EmLocalStorage(context).setValue(EmLocalStorage.EmKeyValueKey.CACHED_KCONF_STREAM, "first");
        new EmLocalStorage(context).setValue(EmLocalStorage.EmKeyValueKey.CACHED_KCONF_STREAM, "second");

        EmLocalStorage reopened = new EmLocalStorage(context);
        assertEquals("second", reopened.getValue(EmLocalStorage.EmKeyValueKey.CACHED_KCONF_STREAM));
        assertEquals(null, reopened.getValue(EmLocalStorage.EmKeyValueKey.CACHED_PLACET_STREAM));
        assertTrue(context.getDatabasePath(EmLocalStorage.DrarinoDbHelper.DATABASE_NAME).exists());
    }
}
