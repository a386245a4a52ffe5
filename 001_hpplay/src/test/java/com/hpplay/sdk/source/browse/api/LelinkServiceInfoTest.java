/*
 * Checks how LelinkServiceInfo merges BrowserInfo objects from different link types, and how it
 * sorts and compares receivers. A helper builds each BrowserInfo from a type, name, IP, uid and
 * online flag.
 */
package com.hpplay.sdk.source.browse.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.browse.data.BrowserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LelinkServiceInfoTest {

    @Test
    public void updatesKeepOneInfoPerLinkTypeAndAliveChecksOnlyChangeLiveness() {
        BrowserInfo lelink = info(1, "TV", "10.0.0.2", "u1", true);
        lelink.setPort(52266);
        LelinkServiceInfo tv = new LelinkServiceInfo(1, lelink);
        BrowserInfo dlna = info(3, "TV (DLNA)", "", null, true);
        // After the DLNA info (type 3) is added, the name comes from it, while the IP, uid and
        // port keep the Lelink info's values. getTypes lists the two types in the order
        // Lelink,DLNA.
        tv.updateByBroserInfo(4, dlna);
        assertEquals("TV (DLNA)", tv.getName());
        assertEquals("10.0.0.2", tv.getIp());
        assertEquals("u1", tv.getUid());
        assertEquals(52266, tv.getPort());
        assertEquals("Lelink,DLNA", tv.getTypes());

        // A failed alive check for another copy of the Lelink info takes only its liveness.
        BrowserInfo check = info(1, "Other", "10.0.0.9", "u1", false);
        tv.updateByAliveBroserInfo(check);
        // The stored Lelink info is still the original object, now marked offline, and the other
        // copy's name and IP are not taken over.
        assertSame(lelink, tv.getBrowserInfos().get(1));
        assertFalse(lelink.isOnline());
        assertEquals("10.0.0.2", tv.getIp());
        // While the DLNA info is still online the receiver stays online; isOnLine turns false only
        // after that info goes offline as well.
        assertTrue(tv.isOnLine());
        dlna.setOnline(false);
        assertFalse(tv.isOnLine());
    }

    @Test
    public void lelinkReceiversSortFirstThenByNameAndEqualityIsUidElseNameAndIp() {
        LelinkServiceInfo dlnaOnly = new LelinkServiceInfo(1, info(3, "aaa", "10.0.0.5", null, true));
        LelinkServiceInfo b = new LelinkServiceInfo(1, info(1, "b", "10.0.0.4", "u2", true));
        LelinkServiceInfo a = new LelinkServiceInfo(1, info(1, "A", "10.0.0.3", "u3", true));
        List<LelinkServiceInfo> list = new ArrayList<>(List.of(dlnaOnly, b, a));
        // Sorting puts the two Lelink receivers first, with "A" before "b", and the DLNA-only
        // receiver last despite its name "aaa".
        Collections.sort(list);
        assertEquals(List.of(a, b, dlnaOnly), list);

        // A matching uid makes two infos equal even with a different name and IP, and a different
        // uid makes them unequal even with the same name and IP. The DLNA-only info has no uid,
        // yet it equals one with the same name and IP that carries uid u7.
        assertEquals(b, new LelinkServiceInfo(1, info(1, "renamed", "10.0.0.9", "u2", true)));
        assertNotEquals(b, new LelinkServiceInfo(1, info(1, "b", "10.0.0.4", "u9", true)));
        assertEquals(dlnaOnly, new LelinkServiceInfo(1, info(3, "aaa", "10.0.0.5", "u7", true)));
    }

    private static BrowserInfo info(int type, String name, String ip, String uid, boolean online) {
        BrowserInfo info = new BrowserInfo(type, 1);
        info.setName(name);
        info.setIp(ip);
        info.setUid(uid);
        info.setOnline(online);
        return info;
    }
}
