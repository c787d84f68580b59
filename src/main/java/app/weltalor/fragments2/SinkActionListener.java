/*
 * Dialog button callback that removes the sink held by a SinkHolder. Mode 1 forgets a virtual
 * device; any other mode blacklists the sink. Both paths broadcast a disconnect limited to this
 * app's package, drop the sink from SinkManager, and show a snackbar on clickView naming it.
 */
package app.weltalor.fragments2;

import android.content.Intent;
import android.support.v4.media.MediaUtils;
import android.view.View;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.crash.report.SinkHolder;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;

public final class SinkActionListener implements MaterialDialog.SingleButtonCallback {
	public final int actionType;
    public final SinkHolder host;
	public final View clickView;

	public SinkActionListener(SinkHolder host, View clickView, int mode) {
		this.actionType = mode;
        this.host = host;
		this.clickView = clickView;
	}

    @Override
    public final void onButtonClick(MaterialDialog dialog)
    {
        switch (this.actionType)
        {
        default:

            Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT");
            intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            intent.putExtra("BROADCAST_ACTION_EXTRA_SINK", ((AudioSink) host.sink)
                    .getSerializedSinkId());
            WeltaLorApplication.getAppContext().sendBroadcast(intent);

            // A blacklist entry maps the serialized sink id to its display name. The updated-sinks
            // broadcast is sent only after removeSink.
            SinkManager.blacklistPrefs.edit()
                    .putString(((AudioSink) host.sink).getSerializedSinkId(),
                            ((AudioSink) host.sink).getName()).apply();
            SinkManager
                    .removeSink((AudioSink) host.sink);
            Intent intent2 = new Intent("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
            MediaUtils.sendPackageBroadcast(intent2, intent2);
            Snackbar.make(clickView, ((SinksFragment) host.fragment).getString(
                    R.string.toast_device_blacklisted, new Object[]{((AudioSink) host.sink).getName()
                    }), 0).show();
            return;
        case 1:
            Intent intent1 = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT");
            intent1.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            intent1.putExtra("BROADCAST_ACTION_EXTRA_SINK", ((AudioSink) host.sink)
                    .getSerializedSinkId());
            WeltaLorApplication.getAppContext().sendBroadcast(intent1);

            // Removes the id from both the virtual and the known device preferences; each edit is
            // applied asynchronously.
            SinkManager.virtualDevicesPrefs.edit().remove(((AudioSink) host.sink).getSerializedSinkId())
                    .apply();
            SinkManager.knownDevicesPrefs.edit().remove(((AudioSink) host.sink).getSerializedSinkId())
                    .apply();
            SinkManager
                    .removeSink((AudioSink) host.sink);
            Snackbar.make(clickView, ((SinksFragment) host.fragment).getString(R.string.toast_virtual_removed,
                    ((AudioSink) host.sink).getName()), 0).show();
            // Only this branch dismisses the dialog itself.
            dialog.dismiss();
            return;
        }
    }
}
