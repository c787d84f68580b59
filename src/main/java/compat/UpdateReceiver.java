package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.weltalor.activities.MainActivity;

/**
 * Kind 1: the main screen's receiver for BROADCAST_ACTION_UPDATED_LICENSE_STATUS. The menu shows
 * items by the licence state, so it is rebuilt. The licence dialog comes from onResume: showing it
 * here would request a new check on each answer, without end.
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
                ((MainActivity) this.target).invalidateOptionsMenu();
                return;
            default:
                throw new IllegalStateException("unknown kind " + this.kind);
        }
    }
}
