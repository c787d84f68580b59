/*
 * A horizontal scroll view holding one TabStrip, which gets one equal-width title view per adapter
 * page. setViewPager clears the strip, hands the pager a TabPageChangeListener built on this
 * layout and fills the strip, so the pager must already have its adapter when it is called.
 * scrollToTab keeps the chosen tab in view, from onAttachedToWindow and through the pager
 * listener. The layout shares viewPager, tabStrip and pageChangeListener with that listener.
 */
package com.example.android.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import androidx.viewpager.widget.ViewPager;
import app.weltalor.ui2.TabPageChangeListener;
import app.weltalor.ui2.TabStrip;

/**
 * Tabs for a ViewPager in the style of the platform's sliding tabs: one title per page, the strip
 * indicator follows the pager while it scrolls, and a tap on a title selects its page.
 * pageChangeListener, if set, gets every pager event after the strip.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    private final int titleOffset;
    private ViewPager viewPager;
    public OnPageChangeListener pageChangeListener;
    public final TabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // Dips become pixels: at density 2.0 the 24-dip offset is 48 px, and the cast drops any
        // fraction.
        this.titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        this.tabStrip = new TabStrip(context);
        addView(this.tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        this.tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDividerColors(int... colors) {
        this.tabStrip.setDividerColors(colors);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // The strip is emptied even when null is passed, so setViewPager(null) leaves no tabs.
        this.tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener already set on the pager, so callers pass theirs through
            // setOnPageChangeListener on this layout instead.
            viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
            populateTabStrip();
        }
    }

    protected TextView createDefaultTabView(Context context) {
        final TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        final TypedValue outValue = new TypedValue();
        // The ripple background is set only when the theme resolves the attribute; otherwise the
        // tab keeps no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            textView.setBackgroundResource(outValue.resourceId);
        }
        textView.setAllCaps(true);
        // For example, 16 dips at density 3.0 gives 48 px on every side.
        final int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = this.viewPager.getAdapter();
        // A pager without an adapter gets no tabs, and an adapter set later does not add any until
        // setViewPager runs again.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final TextView tabView = createDefaultTabView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            // The loop index changes each pass, so the click lambda needs this per-tab copy to
            // select its own page.
            final int position = i;
            tabView.setOnClickListener(v -> this.viewPager.setCurrentItem(position));
            // Width 0 with weight 1 splits the strip evenly; with two pages each tab takes half.
            this.tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.viewPager != null) {
            // The strip starts at the pager's current page, with no partial offset.
            scrollToTab(this.viewPager.getCurrentItem(), 0);
        }
    }

    public void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = this.tabStrip.getChildCount();
        // An empty strip or an index outside it is ignored, so pager events that arrive before the
        // tabs exist do nothing.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        final View selectedChild = this.tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Tab 0 at offset 0 scrolls to its own left edge; otherwise the offset is kept on the
            // left, e.g. a tab at 300 px with offset 0 and a 48 px titleOffset scrolls to 252.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= this.titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }
}
