// Stand-in for AndroidX ViewPager.OnPageChangeListener (not served: AAR only). onPageScrolled takes
// (positionOffset, position, positionOffsetPixels), the order the app's listener declares.
package pager;

public interface OnPageChangeListener {
    void onPageScrollStateChanged(int state);

    void onPageScrolled(float positionOffset, int position, int positionOffsetPixels);

    void onPageSelected(int position);
}
