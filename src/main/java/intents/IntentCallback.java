package intents;

import app.weltalor.WeltaLorApplication;

import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog button that sends a broadcast. Kind 1 (battery dialog "ignore") first hides the
 * battery-optimisation hint for good.
 */
public final class IntentCallback implements MaterialDialog.SingleButtonCallback {
    public final Intent intent;
    public final int kind;

    public IntentCallback(Intent intent, int kind) {
        this.intent = intent;
        this.kind = kind;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        if (this.kind == 1) {
            WeltaLorApplication.preferences.edit().putBoolean("hideBatteryOptimizations", true).commit();
        }
        WeltaLorApplication.getAppContext().sendBroadcast(this.intent);
    }
}
