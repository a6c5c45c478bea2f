/*
 * Checks under Robolectric that a whitelist and the current device MAC saved through DBHelper
 * survive a second DBHelper.init. A store holding nothing gives null for the whitelist, not an
 * empty list. The MAC is read back straight from Hawk under the key lastMac.
 */
package com.example.trovanconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void keepsTheWhitelistAcrossANewInit() {
        DBHelper.init(RuntimeEnvironment.getApplication());
        assertNull(DBHelper.getWhiteList());
        DBHelper.saveWhiteList(Arrays.asList("00:11:22:33:44:55", "66:77:88:99:AA:BB"));
        DBHelper.saveCurrentDeviceMac("00:11:22:33:44:55");
        DBHelper.init(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("00:11:22:33:44:55", "66:77:88:99:AA:BB"), DBHelper.getWhiteList());
        assertEquals("00:11:22:33:44:55", Hawk.get("lastMac", null));
    }
}
