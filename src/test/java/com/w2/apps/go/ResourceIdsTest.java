/*
 * Checks that each field of the app's and the chrome library's R classes holds the id the app's
 * resource table gives the same type and name, for every name found in that table.
 */
package com.w2.apps.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The committed R classes keep their numbers: each resource in aapt's table has the id R.java gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void committedIdsMatchTheResourceTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> r : new Class<?>[]{R.class, com.w2.libraries.chrome.R.class}) {
            for (Class<?> type : r.getClasses()) {
                // Styleable fields hold attribute arrays and indices rather than resource ids, so
                // they are skipped.
                if (type.getSimpleName().equals("styleable")) {
                    continue;
                }
                for (Field f : type.getFields()) {
                    // Looked up under the app's package; a name missing from the table gives 0 and
                    // is skipped.
                    int inTable = res.getIdentifier(f.getName(), type.getSimpleName(), "com.w2.apps.go");
                    if (inTable != 0) {
                        assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), inTable);
                        found++;
                    }
                }
            }
        }
        // Requiring at least one match keeps the test from passing with nothing compared.
        assertTrue(found > 0);
    }
}
