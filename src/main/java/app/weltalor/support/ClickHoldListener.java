/*
 * Handles touches on a view: a press fires the click listener at once and schedules the held task
 * for 400 ms later. Lifting or cancelling removes the pending task and clears pressedView. Only
 * down, up and cancel return true. Other actions, such as moves, are not consumed.
 */
package app.weltalor.support;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.i_2;

import app.weltalor.fragments2.SeekBarStepClickListener;

public final class ClickHoldListener implements View.OnTouchListener {
    public final View.OnClickListener clickListener;
    /**
     * Handler() binds to the constructing thread's Looper, so this listener must be built on a
     * thread that has one, such as the main thread.
     */
    public final Handler handler = new Handler();
    public final i_2 releaseTask = new i_2(14, this);
    public final int holdDelay = 400;
    public final int touchSlop = 20;
    public View pressedView;

    public ClickHoldListener(SeekBarStepClickListener seekBarStepClickListener) {
        this.clickListener = seekBarStepClickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean b = true;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Removing first ensures a repeated press never leaves two tasks queued.
                this.handler.removeCallbacks(this.releaseTask);
                this.handler.postDelayed(this.releaseTask, this.holdDelay);
                this.pressedView = view;
                this.clickListener.onClick(view);
                return b;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.handler.removeCallbacks(this.releaseTask);
                this.pressedView = null;
                return b;
            default:
                b = false;
                break;
        }
        return b;
    }
}
