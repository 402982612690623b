/*
 * Shows a swipeable screen of three pages, a matching three-tab bottom bar and a toolbar that
 * shows only a logo. The pager and the tabs stay in step both ways: tapping a tab scrolls the
 * pager, and swiping the pager moves the tab selection. The pages are empty fragments supplied by
 * the inner adapter.
 */
package io.lanrivel.protect;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

public class VpnActivity extends AppCompatActivity implements AHBottomNavigation.OnTabSelectedListener {

    /*****************************************************************
     UI
     *****************************************************************/

    private CoordinatorLayout layout;
    private ViewPager viewPager;
    private SharedPreferences sharedPreferences;

    /*****************************************************************
     Navigation
     *****************************************************************/

    private SectionsPagerAdapter mSectionsPagerAdapter;
    AHBottomNavigation bottomNavigation;

    /*****************************************************************
     onCreate
     *****************************************************************/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);
        layout = findViewById(R.id.layout);
        viewPager = findViewById(R.id.viewPager);
        bottomNavigation = findViewById(R.id.bottomNavigation);
        // With only three pages, a limit of 3 keeps every page alive, so switching tabs never
        // recreates a fragment.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (bottomNavigation.getCurrentItem() != position) {
                    // The check and the false flag keep the tab bar from calling onTabSelected
                    // back into the pager, so the two listeners cannot bounce a change between
                    // them.
                    bottomNavigation.setCurrentItem(position, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Must run after the lookups above because setUpUI uses viewPager and bottomNavigation.
        setUpUI();
    }

    private void setUpUI(){
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mSectionsPagerAdapter);
        // Tab index equals pager position, so tab 0 shows page 0, and so on. The three titles must
        // match the adapter's getCount of 3.
        for (String title : new String[]{"Connect", "Speed", "Status"}) {
            bottomNavigation.addItem(new AHBottomNavigationItem(title, R.drawable.app));
        }
        bottomNavigation.setOnTabSelectedListener(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.app);
        setSupportActionBar(toolbar);
        // After setSupportActionBar above, getSupportActionBar returns this toolbar. Hiding the
        // title leaves only the logo.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        // Animated scroll. When onPageSelected then fires, the tab already matches, so it changes
        // nothing.
        viewPager.setCurrentItem(position, true);
        return true;
    }

///////////////////////////////////////////////////////////////////////////
////                           Pager Adapter                           ////
/////////////////////////////////////////////////////////////////////////

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position gets a new empty fragment of the same kind.
            return new Fragment();
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in setUpUI, or some tabs would have no page.
            return 3;
        }
    }
}
