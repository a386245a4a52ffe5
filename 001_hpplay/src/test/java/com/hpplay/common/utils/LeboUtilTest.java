/*
 * Checks that, with the Android ID, OAID and IMEI all set to empty, LeboUtil.getCUid depends only
 * on a leading part of the MAC.
 */
package com.hpplay.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeboUtilTest {

    @Test
    public void macMaterialIsCutToSixteenCharacters() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        DeviceUtil.setOAID("");
        DeviceUtil.setIMEI("");
        DeviceUtil.setMac("AA:BB:CC:DD:EE:FF:00:11:22:33:44:55");
        int uid = LeboUtil.getCUid(context);
        // The MACs that must give the same uid agree up to and including "00:11", which is sixteen
        // characters once the colons are left out. The third MAC differs inside that span.
        DeviceUtil.setMac("AA:BB:CC:DD:EE:FF:00:11:99:99:99:99");
        assertEquals(uid, LeboUtil.getCUid(context));
        DeviceUtil.setMac("AA:BB:CC:DD:EE:FF:00:12:22:33:44:55");
        assertNotEquals(uid, LeboUtil.getCUid(context));
    }
}
