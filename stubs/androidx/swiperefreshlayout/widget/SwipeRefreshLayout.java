// Stand-in for AndroidX SwipeRefreshLayout (not served: AAR only): a FrameLayout around one
// scrollable child; pulling down from the top past a threshold calls the refresh listener. While
// refreshing, an indeterminate ProgressBar in the scheme's first colour shows at the top.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private final ProgressBar spinner;
    private boolean refreshing;
    private float startY = -1;
    private final float threshold;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = 64 * context.getResources().getDisplayMetrics().density;
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = size / 2;
        addView(spinner, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setColorSchemeColors(int... colors) {
        // Only the first colour is used; AndroidX cycles the spinner through every colour given.
        if (colors.length > 0) {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
        spinner.bringToFront();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) return getChildAt(i);
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = target();
        if (!isEnabled() || refreshing || (target != null && target.canScrollVertically(-1))) {
            startY = -1;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                return startY >= 0 && ev.getY() - startY > threshold / 4;
            default:
                startY = -1;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Nothing moves or shows while pulling; AndroidX drags its spinner down with the
                // finger before a refresh starts.
                if (startY >= 0 && ev.getY() - startY > threshold) {
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh();
                }
                startY = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                return true;
            default:
                return true;
        }
    }
}
