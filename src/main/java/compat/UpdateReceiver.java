package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.weltalor.activities.MainActivity;

/**
 * Kind 1: the main screen's receiver for BROADCAST_ACTION_UPDATED_LICENSE_STATUS, which checks the
 * licence again.
 */
public final class UpdateReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public UpdateReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 1:
                ((MainActivity) this.target).checkLicense();
                return;
            default:
                throw new IllegalStateException("unknown kind " + this.kind);
        }
    }
}
