package app.weltalor.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import com.example.android.common.view.SlidingTabLayout;

/**
 * Keeps the strip indicator, scroll position and title colors in step with the pager, then
 * forwards each event to the layout's listener if one is set.
 */
public final class TabPageChangeListener implements OnPageChangeListener {
	
	public final SlidingTabLayout tabLayout;
	
	public int scrollState;
	
	public int unselectedColor;

	public TabPageChangeListener(SlidingTabLayout tabLayout) {
		super();
		this.tabLayout = tabLayout;
		// -1 marks the unselected color as not yet read
		this.unselectedColor = -1;
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		this.scrollState = state;
		if (this.tabLayout.pageChangeListener != null) {
			this.tabLayout.pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public final void onPageScrolled(
		float positionOffset,
		int position,
		int positionOffsetPixels
	) {
		int tabCount = this.tabLayout.tabStrip.getChildCount();
		// Skips positions outside the strip, including any position when there are no tabs.
		if (tabCount == 0 || (
			position < 0 || position >= tabCount
		)) {
			return;
		}
		TabStrip tabStrip = this.tabLayout.tabStrip;
		tabStrip.selectedPosition = position;
		tabStrip.selectionOffset = positionOffset;
		tabStrip.invalidate();
		View selectedTitle = tabStrip.getChildAt(position);
		// Scrolls past the tab by the fraction already paged, e.g. offset 0.5 on a 200 px tab adds
		// 100 px.
		int extraOffset = (
			selectedTitle == null ? 0 : (int) (positionOffset * selectedTitle
				.getWidth())
		);
		this.tabLayout.scrollToTab(position, extraOffset);
		if (this.tabLayout.pageChangeListener != null) {
			this.tabLayout.pageChangeListener.onPageScrolled(
				positionOffset, position, positionOffsetPixels
			);
		}
	}

	@Override
	public final void onPageSelected(int position) {
		if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
			TabStrip tabStrip = this.tabLayout.tabStrip;
			tabStrip.selectedPosition = position;
			tabStrip.selectionOffset = 0f;
			tabStrip.invalidate();
			this.tabLayout.scrollToTab(position, 0);
		}
		for (
			int i = 0;
			i < this.tabLayout.tabStrip.getChildCount();
			i++
		) {
			TextView tab = (TextView) this.tabLayout.tabStrip.getChildAt(i);
			if (i == position) {
				tab.setTextColor(0xFFFFFFFF);
			} else {
				// Read once from a tab not yet painted white. After a tab turns white, its current
				// color would no longer be the unselected one.
				if (this.unselectedColor == -1) {
					this.unselectedColor = tab.getCurrentTextColor();
				}
				tab.setTextColor(this.unselectedColor);
			}
		}
		if (this.tabLayout.pageChangeListener != null) {
			this.tabLayout.pageChangeListener.onPageSelected(position);
		}
	}

}
