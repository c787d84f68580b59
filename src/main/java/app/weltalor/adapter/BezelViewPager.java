/*
 * ViewPager that stores, when it is built, a swipe margin of 30 dp converted to pixels.
 */
package app.weltalor.adapter;

import android.content.Context;
import android.util.AttributeSet;
import androidx.viewpager.widget.ViewPager;

public class BezelViewPager extends ViewPager {

    public int swipeMargin;

    public BezelViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setDefaultSwipeMargin(context);
    }

    private void setDefaultSwipeMargin(final Context context) {
        // The cast truncates: density 2.625 gives 78.75, stored as 78.
        swipeMargin = (int) (context.getResources().getDisplayMetrics().density * 30);
    }

}
