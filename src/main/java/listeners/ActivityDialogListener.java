package listeners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.weltalor.activities.MainActivity;
import app.weltalor.util.CommonUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import rating.SessionState;

/**
 * Mode 0: the rating prompt's button callback; the answer changes whether the rate item shows, so
 * the menu is rebuilt. Mode 1: the licence dialog's negative button, which opens the app's store
 * page. Mode 2: its neutral button, which closes the app.
 */
public final class ActivityDialogListener implements MaterialDialog.SingleButtonCallback, SessionState.OnClickButtonListener {
    public final MainActivity activity;
    public final int mode;

    public ActivityDialogListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClickButton(int which) {
        this.activity.invalidateOptionsMenu();
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        if (this.mode == 1) {
            final String packageName = this.activity.getPackageName();
            try {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                try {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                } catch (ActivityNotFoundException e2) {
                    CommonUtils.logException(e2);
                }
            }
        } else if (this.mode == 2) {
            this.activity.killApp();
        }
    }
}
