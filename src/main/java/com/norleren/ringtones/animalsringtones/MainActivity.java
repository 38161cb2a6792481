/*
 * Records the time of the first launch once in the default shared preferences, then shows two
 * action bar tabs whose listener swaps the content area between a RingtonesListFragment and a
 * FavoritesListFragment. isFirstWeek reads that stored time back. Because onCreate writes it only
 * when the key is missing, later launches keep the first time. A call to isFirstWeek before any
 * onCreate reads the default 0, so the difference is the whole epoch time and the result is false.
 */
package com.norleren.ringtones.animalsringtones;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Main screen: the Ringtones and Favorites lists as action bar tabs.
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

    private static final String FIRST_LAUNCH = "first_launch";

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 milliseconds.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000 /* millis */;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The contains check keeps the first value, so restarting the app never moves the start of
        // the first week forward.
        if (!prefs.contains(FIRST_LAUNCH)) {
            prefs.edit().putLong(FIRST_LAUNCH, System.currentTimeMillis()).commit();
        }

        ActionBar bar = getSupportActionBar();
        // The first tab added in tab mode becomes selected, so onTabSelected puts the ringtones
        // list in place during onCreate.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.addTab(bar.newTab().setText(R.string.tab_ringtones).setTabListener(this));
        bar.addTab(bar.newTab().setText(R.string.tab_favorites).setTabListener(this));
    }

    /**
     * Whether less than seven days have passed since the app's first launch.
     */
    public static boolean isFirstWeek(Context context) {
        long firstLaunch = PreferenceManager.getDefaultSharedPreferences(context).getLong(
                FIRST_LAUNCH, 0);
        // Example: a first launch 6 days ago gives 518,400,000 < 604,800,000, so true; exactly 7
        // days gives 604,800,000, which is not less, so false.
        return System.currentTimeMillis() - firstLaunch < WEEK;
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
        // Position 0 is the Ringtones tab because it was added first; any other position gives
        // Favorites. Each selection builds a new fragment, and replace removes the one shown
        // before.
        ft.replace(android.R.id.content, tab.getPosition() == 0 ? new RingtonesListFragment()
                : new FavoritesListFragment());
    }

    /**
     * Nothing to undo here, because replace in onTabSelected already takes the old fragment out.
     */
    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
}
