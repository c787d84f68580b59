package intents;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog button that opens a system screen from the activity. Kind 0 (battery dialog OK) asks to
 * exempt the app from battery optimisations, then sends the update intent.
 */
public final class ActivityIntentCallback implements MaterialDialog.SingleButtonCallback {
    public final Activity activity;
    public final int kind;
    public final Intent intent;

    public ActivityIntentCallback(Activity activity, int kind, Intent intent) {
        this.activity = activity;
        this.kind = kind;
        this.intent = intent;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        this.activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + this.activity.getPackageName())));
        this.activity.sendBroadcast(this.intent);
    }
}
