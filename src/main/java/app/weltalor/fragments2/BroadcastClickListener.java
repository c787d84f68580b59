/*
 * Sends one of three app broadcasts when a view is clicked, and the action code given at
 * construction picks which one.
 */
package app.weltalor.fragments2;

import android.content.Intent;
import android.view.View;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;

public final class BroadcastClickListener implements View.OnClickListener {
    public final int action;

    public BroadcastClickListener(int action) {
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes 0 and 1 pass a fixed intent to MediaUtils.sendPackageBroadcast. Every other code
        // falls to the default branch, which chooses its action from the current sink states.
        switch (this.action) {
            case 0:
                Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_NOTIFICATION_CHANGED");
                android.support.v4.media.MediaUtils.sendPackageBroadcast(intent, intent);
                return;
            case 1:
                Intent intent2 = new Intent("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
                android.support.v4.media.MediaUtils.sendPackageBroadcast(intent2, intent2);
                return;
            default:
                // If any sink is connecting or connected, the click asks for a disconnect;
                // otherwise it asks for a reconnect. setPackage limits delivery to this app's own
                // package.
                boolean active = SinkManager.hasSinkInState(SinkState.CONNECTING) || SinkManager.hasSinkInState(SinkState.CONNECTED);
                WeltaLorApplication.getAppContext().sendBroadcast(new Intent(active ? "app.weltalor.BROADCAST_ACTION_DISCONNECT" : "app.weltalor.BROADCAST_ACTION_RECONNECT").setPackage(WeltaLorApplication.getAppContext().getPackageName()));
                return;
        }
    }
}
