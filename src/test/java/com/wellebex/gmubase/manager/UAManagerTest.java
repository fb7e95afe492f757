/*
 * Checks the user agent text UAManager builds for web views. getDefaultLightUA gives a segment
 * with model, OS release, device id, fwv, screen pixels and the "LightOS/web" marker. getLightUA
 * appends that segment to a base UA, puts the page tag in parentheses right after the marker and
 * adds any custom UA; if the base already has a LightOS marker, only the tag on the marker is set.
 * The device id comes from GMUServiceHelper and follows setDeviceUUID.
 */
package com.wellebex.gmubase.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.DisplayMetrics;

import com.wellebex.gmubase.network.GMUServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the WebView user agent built by UAManager. */
@RunWith(RobolectricTestRunner.class)
public class UAManagerTest {

    @Test
    public void webViewUserAgentGetsTheLightSegmentsOnce() {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        String did = GMUServiceHelper.getInstance().getDeviceUUID();
        // AppConfig and GMUServiceHelper report the same device id, the one expected in the did
        // field.
        assertEquals(did, AppConfig.getDeviceUUID());
        String expected = " dev/" + Build.MODEL + " sys/android sysv/" + Build.VERSION.RELEASE + " did/" + did
                + " fwv/1.0.0 rt/" + dm.widthPixels + "*" + dm.heightPixels + " LightOS/web";
        assertEquals(expected, UAManager.getDefaultLightUA());

        UAManager.setCustomUA("Custom/2");
        String ua = UAManager.getLightUA("Mozilla/5.0", "mini");
        // Example: "Mozilla/5.0" + default segment + "(mini)" + " Custom/2"; the tag attaches
        // straight to the marker, with no space.
        assertEquals("Mozilla/5.0" + expected + "(mini) Custom/2", ua);
        // a UA that already carries the marker only gets the marker rewritten
        assertEquals(ua.replace("LightOS/web(mini)", "LightOS/web(other)"), UAManager.getLightUA(ua, "other"));
        // A native marker is tagged the same way, and the text around it is kept.
        assertEquals("A LightOS/native(x) B", UAManager.getLightUA("A LightOS/native B", "x"));
        // An empty base UA gives an empty result rather than just the added segment.
        assertEquals("", UAManager.getLightUA("", "x"));
    }

    @Test
    public void explicitDeviceIdReplacesTheStoredOne() {
        GMUServiceHelper.getInstance().setDeviceUUID("dev-1");
        // Spaces around the id show that it fills the whole did field.
        assertTrue(UAManager.getDefaultLightUA().contains(" did/dev-1 "));
        // without a custom UA nothing but a space follows the default part
        assertTrue(UAManager.getLightUA("M", "").endsWith("LightOS/web "));
    }
}
