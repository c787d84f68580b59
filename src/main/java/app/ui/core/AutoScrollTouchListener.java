/*
 * Turns a touch held near an edge of a view into a signed per-axis scroll velocity for a ListView,
 * and starts a scroll runnable when the list can move that way. On each down and move event,
 * handleTouch stores both velocities in scrollState and asks canScrollList, which weighs only the
 * vertical one. Up and cancel events go to stopScroll. Nothing runs until enabled is set.
 */
package app.ui.core;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.activity.DispatchRunnable;

public final class AutoScrollTouchListener implements View.OnTouchListener
{
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    public boolean enabled;
    public boolean stopPending;
    public final ScrollState scrollState =  new ScrollState();
    public final android.view.animation.AccelerateInterpolator interpolator = new android.view.animation.AccelerateInterpolator();
    public boolean pressed;
    public final int activationDelay;
    public boolean delayed;
    /**
     * Each per-axis array is indexed by the dim argument: 0 for horizontal, 1 for vertical.
     */
    public final float[] edgeRatio = { 0, 0 };
    public final float[] maxDistance = { Float.MAX_VALUE, Float.MAX_VALUE };
    public final float[] accelerationFactor = { 0, 0 };
    public final float[] minVelocity = { 0,0};
    public final float[] maxVelocity = { Float.MAX_VALUE, Float.MAX_VALUE };
    public final View targetView;
    public final ListView listView;
    public final int edgeMode;
    public boolean scrolling;

    public AutoScrollTouchListener(ListView target) {
        scrollState.startTime = Long.MIN_VALUE;
        scrollState.lastTime = -1L;
        scrollState.deltaTime = 0L;
        targetView = target;
        // velocity limits scale with the system display density
        float multiplier = Resources.getSystem().getDisplayMetrics().density;
        // Rounds the density-scaled value to a whole number before dividing by 1000: at density 2
        // this gives 3150, so 3.15, and 630, so 0.63.
        maxVelocity[1] = maxVelocity[0] = (int)(1575 * multiplier + 0.5f)/1000f;
        minVelocity[1] = minVelocity[0] = (int)(315 * multiplier + 0.5f)/1000f;
        edgeMode = 1;
        maxDistance[0] =  Float.MAX_VALUE;
        maxDistance[1] =  Float.MAX_VALUE;
        edgeRatio[0] = 0.2f;
        edgeRatio[1] = 0.2f;
        accelerationFactor[0] =  0.001f;
        accelerationFactor[1] =  0.001f;
        activationDelay = tapTimeout;
        scrollState.rampUpDuration = 500;
        scrollState.maxDuration = 500;
        listView = target;
    }

    public static float clamp(float value, float min, float max) {
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Returns a negative velocity when relativePos lies in the band near the start edge, a
     * positive one near the end edge, and zero in between. Example: viewLen 1000 and edge 0.2 give
     * a 200 band. relativePos 50 gives startDist 0.75 and endDist 0, so alpha is -0.75, which the
     * interpolator squares to 0.5625. With scale 1 the magnitude is raised to minV, 0.63 at
     * density 2, giving -0.63.
     */
    public final float computeVelocity(float relativePos, float viewLen, float targetLen, int dim) {

        float edge = edgeRatio[dim];
        float maxD = maxDistance[dim];

        float valueRange = clamp(edge * viewLen, 0, maxD);
        float velocity = 0;
        float factor = accelerationFactor[dim];
        float minV = minVelocity[dim];
        float maxV = maxVelocity[dim];
        float startDist = computeEdgeFraction(relativePos,valueRange);
        float endDist = computeEdgeFraction(viewLen - relativePos, valueRange);

        float alpha = endDist - startDist;
        float interpolated;
        if (alpha < 0) {
            interpolated = -interpolator.getInterpolation(-alpha);
            velocity = clamp(interpolated, -1, 1);
        } else if (alpha > 0) {
            interpolated = interpolator.getInterpolation(alpha);
            velocity = clamp(interpolated, -1, 1);
        }

        if (velocity != 0) {
            // The fraction is scaled by the target's length, then held between minV and maxV, so
            // any nonzero result is at least minV in size.
            float scale = factor * targetLen;
            if (velocity > 0) {
                velocity = clamp(velocity * scale, minV, maxV);
            } else {
                velocity = -clamp(-velocity * scale, minV, maxV);
            }
        }

        return velocity;
    }

    public final float computeEdgeFraction(float distance, float interval) {

        // A zero-width band gives no speed and avoids dividing by zero.
        if ((interval == 0)) return 0;
        // The constructor fixes edgeMode to 1, so cases 0 and 2 are not reached from this class.
        switch (edgeMode) {
            case 0:
            case 1:
                if (distance < interval) {
                    if (distance >= 0)
                        return 1 - distance/interval;
                    else if (scrolling && edgeMode == 1) {
                        // A point beyond the edge, outside the view, keeps full speed only once
                        // scrolling is under way. Before that it yields 0, so such a point alone
                        // cannot start a scroll.
                        return 1;
                    }
                }
                break;
            case 2:
                if (distance < 0) {
                    return distance / -interval;
                }
        }

        return 0;
    }

    public final boolean handleTouch(View v, MotionEvent event) {

        if (!enabled) {
            return false;
        }
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                delayed = false;
                // a press also updates the scroll velocity
            case MotionEvent.ACTION_MOVE:

                float current = computeVelocity(event.getX(), v.getWidth(), targetView.getWidth(), 0);
                float current1 = computeVelocity(event.getY(), v.getHeight(), targetView.getHeight(), 1);
                scrollState.deltaX = current;
                scrollState.deltaY = current1;

                // Starts only when idle and the list can move in the direction of deltaY. Setting
                // stopPending here makes stopScroll just clear scrolling.
                if (!scrolling && canScrollList()) {
                    if (scrollRunnable == null) {
                        scrollRunnable = new DispatchRunnable(6, this);
                    }
                    scrolling = true;
                    stopPending = true;

                    // delayed is reset on each ACTION_DOWN, so the first start of a press waits
                    // activationDelay, the tap timeout, on the animation timeline. Later starts in
                    // that press run at once.
                    if (!(delayed) && activationDelay > 0) {
                        targetView.postOnAnimationDelayed(scrollRunnable, activationDelay);
                    } else {
                        scrollRunnable.run();
                    }
                    delayed = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopScroll();
                break;
        }

        // Always returns false, so the touched view still handles the event itself.
        return false;
    }

    public DispatchRunnable scrollRunnable;


    public final void stopScroll() {
        if (stopPending) {
            scrolling = false;
        } else {
            ScrollState state = scrollState;
            long now = AnimationUtils.currentAnimationTimeMillis();
            // Elapsed time is held within 0 to maxDuration: 800 ms with maxDuration 500 stores
            // 500, and a negative value stores 0.
            int elapsed = (int) (now - state.startTime);
            int maxDuration = state.maxDuration;
            int clamped = 0;
            if (elapsed > maxDuration) {
                clamped = maxDuration;
            } else if (elapsed >= 0) {
                clamped = elapsed;
            }
            state.elapsed = clamped;
            state.stopValue = state.computeValue(now);
            state.lastTime = now;
        }
    }

    public final boolean canScrollList() {

        float deltaY = scrollState.deltaY;
        float deltaX = scrollState.deltaX;

        // Yields 1 or -1 from the sign of deltaY. A zero deltaY makes 0/0, which is NaN and casts
        // to 0, so no scroll is possible.
        int direction = (int) (deltaY / Math.abs(deltaY));
        boolean result = false;

        boolean direction1 = direction !=0;

        if (direction1) {

            ListView t = listView;
            int count = t.getCount();
            if (count != 0) {
                int childCount = t.getChildCount();
                int firstPosition = t.getFirstVisiblePosition();

                // Scrolling down needs items past the visible ones or a last child below the
                // bottom. Scrolling up needs items before the first visible one or a first child
                // above the top.
                if (direction > 0) {
                    // can scroll down?
                    result = (firstPosition + childCount < count) ||
                            (t.getChildAt(childCount - 1).getBottom() > t.getHeight());
                } else {
                    // can scroll up?
                    result = (firstPosition > 0) || (t.getChildAt(0).getTop() < 0);
                }
            }
        }

        return result;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return handleTouch(v, event);
    }
}
