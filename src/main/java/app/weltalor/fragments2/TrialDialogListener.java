package app.weltalor.fragments2;

import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog buttons of the sinks page. Mode 0: the trial dialog's neutral button, which closes the
 * dialog (it does not close itself). Mode 1: opens the notification-listener access settings.
 */
public final class TrialDialogListener implements MaterialDialog.SingleButtonCallback {
    public final SinksFragment fragment;
    public final int mode;

    public TrialDialogListener(SinksFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        switch (this.mode) {
            case 0:
                dialog.dismiss();
                return;
            default:
                this.fragment.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }
    }
}
