package listeners;

import android.content.Intent;

import app.weltalor.WeltaLorApplication;

import dialogs.PlayerCallback;
import dialogs.PlayerEvent;

/**
 * Dialog button that sends its intent again (mode 0: the licence dialog's retry).
 */
public final class BroadcastClickListener implements PlayerCallback {
    public final Intent intent;
    public final int mode;

    public BroadcastClickListener(Intent intent, int mode) {
        this.intent = intent;
        this.mode = mode;
    }

    @Override
    public void onButtonClick(PlayerEvent dialog) {
        WeltaLorApplication.getAppContext().sendBroadcast(this.intent);
    }
}
