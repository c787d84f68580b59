// Stand-in for AndroidX ViewPager (not served: AAR only): pages side by side, all kept instantiated;
// horizontal drags scroll between them and settle on a page, tab/code selection scrolls smoothly.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private PagerAdapter adapter;
    private Object[] items = new Object[0];
    private int currentItem;
    private OnPageChangeListener listener;
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    private int scrollState = SCROLL_STATE_IDLE;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroller = new Scroller(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = configuration.getScaledPagingTouchSlop();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (this.adapter != null) {
            this.adapter.startUpdate(this);
            for (int i = 0; i < this.items.length; i++) {
                this.adapter.destroyItem(this, i, this.items[i]);
            }
            this.adapter.finishUpdate(this);
        }
        this.adapter = newAdapter;
        this.currentItem = 0;
        this.items = new Object[0];
        scrollTo(0, 0);
        if (newAdapter != null) {
            newAdapter.startUpdate(this);
            // Every page is built at once; AndroidX builds only the pages within the offscreen
            // limit (one on each side by default) and destroys the others as the current page
            // moves.
            this.items = new Object[newAdapter.getCount()];
            for (int i = 0; i < this.items.length; i++) {
                this.items[i] = newAdapter.instantiateItem(this, i);
            }
            if (this.items.length > 0) {
                newAdapter.setPrimaryItem(this, this.currentItem, this.items[this.currentItem]);
            }
            newAdapter.finishUpdate(this);
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return this.adapter;
    }

    public int getCurrentItem() {
        return this.currentItem;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (this.items.length == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, this.items.length - 1));
        final boolean changed = item != this.currentItem;
        this.currentItem = item;
        if (changed) {
            this.adapter.startUpdate(this);
            this.adapter.setPrimaryItem(this, item, this.items[item]);
            this.adapter.finishUpdate(this);
            if (this.listener != null) {
                this.listener.onPageSelected(item);
            }
        }
        final int target = item * getPageWidth();
        if (smoothScroll && getPageWidth() > 0 && getScrollX() != target) {
            setScrollState(SCROLL_STATE_SETTLING);
            // The settle always takes a fixed 250 ms; AndroidX scales the duration with the
            // distance to travel and the fling velocity.
            this.scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 250);
            postInvalidateOnAnimation();
        } else {
            this.scroller.abortAnimation();
            scrollTo(target, 0);
            dispatchScrolled();
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private int getPageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int pageOf(View child) {
        for (int i = 0; i < this.items.length; i++) {
            if (this.adapter.isViewFromObject(child, this.items[i])) {
                return i;
            }
        }
        return -1;
    }

    private void setScrollState(int state) {
        if (this.scrollState != state) {
            this.scrollState = state;
            if (this.listener != null) {
                this.listener.onPageScrollStateChanged(state);
            }
        }
    }

    private void dispatchScrolled() {
        final int width = getPageWidth();
        if (width <= 0 || this.listener == null) {
            return;
        }
        final int scrollX = getScrollX();
        final int position = scrollX / width;
        final int offsetPixels = scrollX - position * width;
        this.listener.onPageScrolled(offsetPixels / (float) width, position, offsetPixels);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getDefaultSize(0, widthMeasureSpec);
        final int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        final int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        final int childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getPageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int page = this.adapter == null ? -1 : pageOf(child);
            final int left = getPaddingLeft() + Math.max(page, 0) * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (this.scroller.isFinished()) {
            scrollTo(this.currentItem * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            scrollTo(this.scroller.getCurrX(), 0);
            dispatchScrolled();
            postInvalidateOnAnimation();
        } else if (this.scrollState == SCROLL_STATE_SETTLING) {
            dispatchScrolled();
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = this.lastX = ev.getX();
                this.downY = ev.getY();
                this.dragging = !this.scroller.isFinished();
                if (this.dragging) {
                    this.scroller.abortAnimation();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float dx = Math.abs(ev.getX() - this.downX);
                final float dy = Math.abs(ev.getY() - this.downY);
                if (dx > this.touchSlop && dx > dy) {
                    startDrag(ev);
                }
                break;
            default:
                break;
        }
        return this.dragging;
    }

    private void startDrag(MotionEvent ev) {
        this.dragging = true;
        this.lastX = ev.getX();
        getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.adapter == null || this.items.length == 0) {
            return false;
        }
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = this.lastX = ev.getX();
                this.downY = ev.getY();
                this.scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.dragging && Math.abs(ev.getX() - this.downX) > this.touchSlop) {
                    startDrag(ev);
                }
                if (this.dragging) {
                    final int max = (this.items.length - 1) * getPageWidth();
                    final int target = (int) Math.max(0, Math.min(max, getScrollX() + this.lastX - ev.getX()));
                    this.lastX = ev.getX();
                    scrollTo(target, 0);
                    dispatchScrolled();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.dragging) {
                    this.velocityTracker.computeCurrentVelocity(1000);
                    final float velocity = this.velocityTracker.getXVelocity();
                    final int width = getPageWidth();
                    // On ACTION_CANCEL this still settles on the nearest page; AndroidX scrolls
                    // back to the current item when a drag is cancelled.
                    int page = width > 0 ? Math.round(getScrollX() / (float) width) : this.currentItem;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > this.minFlingVelocity) {
                        page = velocity < 0 ? (width > 0 ? getScrollX() / width + 1 : page) : (width > 0 ? getScrollX() / width : page);
                    }
                    this.dragging = false;
                    setCurrentItem(page, true);
                }
                this.velocityTracker.recycle();
                this.velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    // Stand-in for AndroidX ViewPager.OnPageChangeListener (not served: AAR only). onPageScrolled takes
    // (positionOffset, position, positionOffsetPixels), the order the app's listener declares.
    public interface OnPageChangeListener {
        void onPageScrollStateChanged(int state);

        /**
         * AndroidX declares this as onPageScrolled(int position, float positionOffset, int
         * positionOffsetPixels), so the first two arguments here come in the other order.
         */
        void onPageScrolled(float positionOffset, int position, int positionOffsetPixels);

        void onPageSelected(int position);
    }
}
