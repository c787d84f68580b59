// Stand-in for the Android-Rate (hotchemi AppRate) singleton of the fork the app used (the served
// 1.0.1 lacks the event counter): the prompt settings and the context whose
// "android_rate_pref_file" preferences hold the counters.
package rating;

import android.content.Context;

public final class SessionState {
    public static volatile SessionState instance;

    public final Context context;
    /** Events needed before the prompt; -1 means events are not counted as a condition. */
    public int eventThreshold = -1;
    public int daysUntilPrompt = 10;
    public int launchesUntilPrompt = 10;
    public int remindPromptDays = 1;
    public OnClickButtonListener callback;

    /** Told which button of the rating prompt was pressed. */
    public interface OnClickButtonListener {
        void onClickButton(int which);
    }

    private SessionState(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SessionState getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionState.class) {
                if (instance == null) {
                    instance = new SessionState(context);
                }
            }
        }
        return instance;
    }
}
