package app.weltalor.fragments2;

import android.content.Intent;
import android.view.View;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;

/**
 * The action code passed in selects the broadcast a click sends. Any code other than 0 or 1 acts
 * as the connect/disconnect toggle.
 */
public final class BroadcastClickListener implements View.OnClickListener {
    public final int action;

    public BroadcastClickListener(int i) {
        this.action = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                String[] strArr = PreferencesFragment.accordionPreferences;
                Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_NOTIFICATION_CHANGED");
                android.support.v4.media.MediaUtils.sendPackageBroadcast(intent, intent);
                return;
            case 1:
                String[] strArr2 = PreferencesFragment.accordionPreferences;
                Intent intent2 = new Intent("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
                android.support.v4.media.MediaUtils.sendPackageBroadcast(intent2, intent2);
                return;
            default:
                int i = SinksFragment.DEFAULT_FLAGS;
                // A sink that is still connecting counts as active, so a click then sends a
                // disconnect. A reconnect is sent only when no sink is connecting or connected.
                boolean z = SinkManager.hasSinkInState(SinkState.CONNECTING) || SinkManager.hasSinkInState(SinkState.CONNECTED);
                WeltaLorApplication.getAppContext().sendBroadcast(new Intent(z ? "app.weltalor.BROADCAST_ACTION_DISCONNECT" : "app.weltalor.BROADCAST_ACTION_RECONNECT").setPackage(WeltaLorApplication.getAppContext().getPackageName()));
                return;
        }
    }
}
