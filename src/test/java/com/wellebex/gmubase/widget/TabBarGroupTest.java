/*
 * Builds TabBarGroup and BadgeRedView in a bare application context and checks how selection is
 * reported and how a badge wraps its target. The first test gives the group two buttons with ids
 * 11 and 12 and records each callback into a list, so the final string fixes both the order of
 * calls and the ids the group reports. The second test checks the frame the badge puts in its
 * target's place.
 */
package com.wellebex.gmubase.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Tab selection by child index reported with view ids; badge placement around its target. */
@RunWith(RobolectricTestRunner.class)
public class TabBarGroupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void checkedTabIsReportedByIdsAndMarkedSelected() {
        TabBarGroup group = new TabBarGroup(context);
        // Ids 11 and 12 keep the log's tab ids distinct from the child indexes passed to
        // setChecked.
        for (int id = 11; id <= 12; id++) {
            TabBarButton button = new TabBarButton(context);
            button.setId(id);
            group.addView(button, new LinearLayout.LayoutParams(0, 10, 1f));
        }
        // Wrapping the second button leaves a FrameLayout at index 1, with the button as its first
        // child.
        new BadgeRedView(context).setTargetView(group.getChildAt(1));
        final List<String> calls = new ArrayList<>();
        // Returning true from beforeTabChange vetoes the change, and afterTabChanged is then not
        // called.
        final boolean[] veto = {false};
        group.setOnCheckedChangeListener(new FragmentGroup.ITabBarCallback() {
            public boolean beforeTabChange(int oldTab, int newTab) {
                calls.add(oldTab + ">" + newTab);
                return veto[0];
            }

            public void afterTabChanged(FragmentGroup fragmentGroup) {
                calls.add("after");
            }
        });
        // a tab wrapped by a badge is known by its first child's id
        group.setChecked(1);
        // setChecked takes child index 1 but reports id 12, coming from -1 because nothing was
        // checked yet; both the frame and its button are marked selected.
        assertTrue(group.getChildAt(1).isSelected());
        assertTrue(((FrameLayout) group.getChildAt(1)).getChildAt(0).isSelected());
        group.getChildAt(0).performClick();
        assertTrue(group.getChildAt(0).isSelected());
        assertFalse(group.getChildAt(1).isSelected());
        veto[0] = true;
        ((FrameLayout) group.getChildAt(1)).getChildAt(0).performClick();
        // The veto keeps tab 11 selected and adds only 11>12 to the log.
        assertTrue(group.getChildAt(0).isSelected());
        veto[0] = false;
        // -1 clears the selection, so the log ends with 11>-1 and after.
        group.setChecked(-1);
        assertEquals("[-1>12, after, 12>11, after, 11>12, 11>-1, after]", calls.toString());
        assertFalse(group.getChildAt(0).isSelected());
    }

    @Test
    public void badgeTakesTheTargetsPlaceInAFrame() {
        LinearLayout parent = new LinearLayout(context);
        View target = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 10, 1f);
        parent.addView(new View(context));
        parent.addView(target, params);
        parent.addView(new View(context));
        BadgeRedView badge = new BadgeRedView(context);
        // TOP (0x30) combined with CENTER_HORIZONTAL (0x01) gives the gravity value 49 checked
        // below.
        badge.setBadgeGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Margins are given in dp and stored in pixels, as the dp value times density cast down to
        // int.
        badge.setBadgeMargin(5, 0, 0, 2);
        badge.setTargetView(target);
        // The frame replaces the target at the same index, so the parent still has three children,
        // and the frame takes the target's own LayoutParams object.
        assertEquals(3, parent.getChildCount());
        FrameLayout frame = (FrameLayout) parent.getChildAt(1);
        assertSame(params, frame.getLayoutParams());
        assertSame(target, frame.getChildAt(0));
        assertSame(badge, frame.getChildAt(1));
        FrameLayout.LayoutParams badgeParams = (FrameLayout.LayoutParams) badge.getLayoutParams();
        float density = context.getResources().getDisplayMetrics().density;
        assertEquals(49, badgeParams.gravity);
        assertEquals((int) (5 * density), badgeParams.leftMargin);
        assertEquals((int) (2 * density), badgeParams.bottomMargin);
    }
}
