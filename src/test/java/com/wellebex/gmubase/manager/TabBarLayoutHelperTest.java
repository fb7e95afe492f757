/*
 * Checks TabBarLayoutHelper.shouldUseLeftTabBar on a Robolectric activity whose window is 900 dp
 * wide and 600 dp high. A left tab bar needs a leftBreakpoints list with its smallest value
 * reached by the window width and, when leftSupportedDevices is given, a device type named there;
 * a 600 dp smallest width counts as a tablet.
 */
package com.wellebex.gmubase.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The left tab bar decision: smallest leftBreakpoint reached by the window width, device type allowed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h600dp")
public class TabBarLayoutHelperTest {

    @Test
    public void leftBarFromBreakpointsAndDevices() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A null config and a config without leftBreakpoints both give false.
        assertFalse(TabBarLayoutHelper.shouldUseLeftTabBar(activity, null));
        assertFalse(TabBarLayoutHelper.shouldUseLeftTabBar(activity, new JSONObject()));
        // Example: with [1200, 840] the smallest breakpoint is 840, which the 900 dp width
        // reaches, so the result is true even though 1200 is not reached.
        assertTrue(TabBarLayoutHelper.shouldUseLeftTabBar(activity, new JSONObject("{leftBreakpoints:[1200,840]}")));
        // 1000 is wider than the 900 dp window, so it is not reached.
        assertFalse(TabBarLayoutHelper.shouldUseLeftTabBar(activity, new JSONObject("{leftBreakpoints:[1000]}")));
        // smallest width 600dp: a tablet
        assertTrue(TabBarLayoutHelper.shouldUseLeftTabBar(activity,
                new JSONObject("{leftBreakpoints:[840],leftSupportedDevices:['foldable','tablet']}")));
        // The width passes here, but a list naming only 'phone' excludes a tablet.
        assertFalse(TabBarLayoutHelper.shouldUseLeftTabBar(activity,
                new JSONObject("{leftBreakpoints:[840],leftSupportedDevices:['phone']}")));
    }
}
