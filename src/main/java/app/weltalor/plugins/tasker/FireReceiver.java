/*
 * Handles the host's fire-setting broadcast. It drops other actions and clears extras that cannot
 * be unparcelled. It then checks the stored bundle with EditActivity.isValidTaskerBundle and turns
 * the saved action index into an app broadcast carrying the device id and, for volume, the
 * percentage.
 */
package app.weltalor.plugins.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaUtils;
import android.util.Log;
import android.widget.Toast;

import app.weltalor.pro.R;
import app.weltalor.util.CommonUtils;

/**
 * Receiver for broadcasts intents.
 */
public final class FireReceiver extends BroadcastReceiver {
    @SuppressWarnings("AutoUnboxing")
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Any other action is logged and ignored.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            CommonUtils.log(Log.ERROR, "Received unexpected Intent action " + intent.getAction(), null);
            return;
        }

        Bundle fireExtrasBundle = intent.getExtras();
        if (null != fireExtrasBundle) {
            // containsKey forces the bundle to unparcel; if that throws, the bundle is cleared so
            // later reads see it as empty instead of failing.
            try {
                fireExtrasBundle.containsKey(null);
            } catch (Exception ignored) {
                fireExtrasBundle.clear();
            }
        }

        Bundle savedBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (null != savedBundle) {
            try {
                savedBundle.containsKey(null);
            } catch (Exception ignored) {
                savedBundle.clear();
            }
        }

        // The validator checks only that an action key is present and that there are at most four
        // keys. A missing device therefore reads as null, and a missing volume reads as 0.
        if (EditActivity.isValidTaskerBundle(savedBundle)) {
            int action = savedBundle.getInt("app.weltalor.extra.TASKER_ACTION");
            String dev = savedBundle.getString("app.weltalor.extra.TASKER_DEVICE");
            int volumePercentage = savedBundle.getInt("app.weltalor.extra.TASKER_VOLUME");
            Intent broadcastIntent = null;
            // Indices match the positions in EditActivity's action spinner. A value outside 0–4
            // leaves broadcastIntent null, so nothing is sent.
            switch (action) {
                case 2: // disconnect all
                    Toast.makeText(context, R.string.toast_disconnect_all, Toast.LENGTH_LONG).show();
                    // No sink extra here, unlike case 1.
                    broadcastIntent = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT");
                    break;

                case 0: // connect device
                    broadcastIntent = new Intent("app.weltalor.BROADCAST_ACTION_RECONNECT");
                    broadcastIntent.putExtra("BROADCAST_ACTION_EXTRA_SINK", dev);
                    break;

                case 1: // disconnect device
                    broadcastIntent = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT");
                    broadcastIntent.putExtra("BROADCAST_ACTION_EXTRA_SINK", dev);
                    break;

                case 3: // change volume
                    broadcastIntent = new Intent("app.weltalor.BROADCAST_ACTION_SET_VOLUME");
                    broadcastIntent.putExtra("BROADCAST_ACTION_EXTRA_SINK", dev);
                    // This is the seek bar progress saved by EditActivity, which starts at 50.
                    broadcastIntent.putExtra("BROADCAST_ACTION_EXTRA_VOLUME", volumePercentage);
                    break;

                case 4: // stop server
                    broadcastIntent = new Intent("app.weltalor.BROADCAST_ACTION_KILL");
                    break;
            }
            if (null != broadcastIntent) {
                MediaUtils.sendPackageBroadcast(broadcastIntent, broadcastIntent);
            }
        }
    }
}
