package listeners;

import android.content.Intent;

import app.weltalor.WeltaLorApplication;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog button that sends its intent again (mode 0: the licence dialog's retry).
 */
public final class BroadcastClickListener implements MaterialDialog.SingleButtonCallback {
    public final Intent intent;
    public final int mode;

    public BroadcastClickListener(Intent intent, int mode) {
        this.intent = intent;
        this.mode = mode;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        WeltaLorApplication.getAppContext().sendBroadcast(this.intent);
    }
}
