/*
 * Two fixed pages for the main screen's pager. FragmentPagerAdapter keeps the fragment it gets
 * from getItem, so each is normally built once per position. Titles come from the application
 * context and become the tab labels.
 */
package pages;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import app.weltalor.WeltaLorApplication;
import app.weltalor.fragments2.PreferencesFragment;
import app.weltalor.fragments2.SinksFragment;
import app.weltalor.pro.R;

/**
 * The main screen's pages: 0 the sinks list, 1 the settings.
 */
public final class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the settings page; getCount limits positions to 0 and
        // 1.
        return position == 0 ? new SinksFragment() : new PreferencesFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return WeltaLorApplication.getAppContext().getText(position == 0 ? R.string.tab_title_sinks : R.string.tab_title_preferences);
    }
}
