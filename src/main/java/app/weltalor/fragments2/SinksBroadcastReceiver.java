/*
 * Forwards any received broadcast to SinksFragment according to mode. Mode 0 updates the listener
 * and battery snackbars, mode 1 calls updateSinkDialogs, and any other mode rebuilds the sink
 * list, the FAB and the options menu. The intent's action and extras are never inspected, so each
 * instance has to be registered only for the actions meant for its mode.
 */
package app.weltalor.fragments2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SinksBroadcastReceiver extends BroadcastReceiver {
    public final SinksFragment fragment;
    public final int mode;

    public SinksBroadcastReceiver(final SinksFragment fragment, final int mode) {
        super();
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SinksFragment sinksFragment;

        switch (this.mode) {
            case 0:
                sinksFragment = this.fragment;
                sinksFragment.updateListenerSnackbar();
                sinksFragment.updateBatterySnackbar();
                break;

            case 1:
                sinksFragment = this.fragment;
                sinksFragment.updateSinkDialogs();
                break;

            default:
                // While pendingRefresh is true the broadcast is dropped, not queued, so the list
                // keeps its earlier state until a later update.
                if (!this.fragment.pendingRefresh) {
                    this.fragment.updateSinkList();
                    this.fragment.updateFab();
                    this.fragment.f().invalidateOptionsMenu();
                }
        }
    }
}
