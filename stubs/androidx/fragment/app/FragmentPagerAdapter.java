// Stand-in for AndroidX FragmentPagerAdapter (not served: AAR only): one fragment per page, added to
// the pager through the fragment manager under a tag made from the pager id and the position; only
// the primary page's fragment shows its menu and is user-visible.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    public final FragmentManager fragmentManager;
    public Fragment currentPrimaryItem;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = this.fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            return fragment;
        }
        fragment = this.getItem(position);
        if (fragment != this.currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.Q(false);
        }
        this.fragmentManager.add(container, fragment, tag);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        this.fragmentManager.remove((Fragment) object);
        if (object == this.currentPrimaryItem) {
            this.currentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != this.currentPrimaryItem) {
            if (this.currentPrimaryItem != null) {
                this.currentPrimaryItem.setMenuVisibility(false);
                this.currentPrimaryItem.Q(false);
            }
            fragment.setMenuVisibility(true);
            fragment.Q(true);
            this.currentPrimaryItem = fragment;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).P == view;
    }
}
