/*
 * Builds VpnActivity and checks that its toolbar shows a logo with the title hidden. It then
 * checks that the three-page ViewPager and the three-item bottom navigation stay in step: choosing
 * a tab moves the pager, and paging moves the selected tab.
 */
package io.lanrivel.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {
    @Test
    public void tabsAndPagesFollowEachOther() {
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ActionBar bar = activity.getSupportActionBar();
        assertNotNull(toolbar.getLogo());
        // Masking with DISPLAY_SHOW_TITLE gives zero only when the action bar's show-title option
        // is cleared.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        AHBottomNavigation tabs = activity.findViewById(R.id.bottomNavigation);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, tabs.getItemsCount());

        // Sync is checked in both directions: tab index 2 must move the pager to page 2, and page
        // 1 must select tab 1.
        tabs.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getCurrentItem());
    }
}
