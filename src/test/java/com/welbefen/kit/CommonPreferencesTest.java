/*
 * Checks that a string put through one CommonPreferences instance is read back by a new instance
 * on the same application, and that an unset key returns the NO_UNIQUE_IDENTIFIER marker.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonPreferencesTest {

    @Test
    public void storedValueIsReadBackAndAbsentKeyGivesMarker() {
        CommonPreferences prefs = new CommonPreferences(RuntimeEnvironment.getApplication());
        prefs.putString("device_id", "abc");
        assertEquals("abc", new CommonPreferences(RuntimeEnvironment.getApplication()).getString("device_id"));
        assertEquals("NO_UNIQUE_IDENTIFIER", prefs.getString("missing"));
    }
}
