/*
 * Asks the user for screen-capture consent through MediaProjectionManager, using request code 114.
 * The static flag inProgress lets only one request run at a time: a second instance that starts
 * while it is set just finishes. When consent is granted, the result intent and code go to a
 * DeferredAction on a new thread. When it is refused, a disconnect broadcast is sent, a toast is
 * shown and the flag is cleared. The flag is cleared here only on refusal.
 */
package app.weltalor.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.Toast;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.util.CommonUtils;

import app.weltalor.ui3.DeferredAction;

public class RequestMediaProjectionPermissionActivity extends Activity {

    /**
     * Static so every instance of this activity sees it, and volatile so a write from one thread
     * is visible to others.
     */
    public static volatile boolean inProgress;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!inProgress) {
            inProgress = true;
            CommonUtils.log(3, "Requesting screen recording permission..", null);
            final MediaProjectionManager projectionManager =
                    (MediaProjectionManager) WeltaLorApplication.getAppContext().getSystemService(
                            MEDIA_PROJECTION_SERVICE);
            final Intent intent = projectionManager.createScreenCaptureIntent();
            // FLAG_ACTIVITY_CLEAR_TOP is added to the system consent intent before it is started
            // for a result.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 114);
            CommonUtils.log(3, "Requested screen recording permission..", null);
        } else {
            CommonUtils.log(3, "Requesting screen recording permission already in progress, nothing to do.", null);
            finish();
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 114) {
            if (resultCode == Activity.RESULT_OK) {
                CommonUtils.log(3, "Screen recording permission granted!", null);
                // The result data and code go to a separate thread, so this call returns at once
                // on the main thread.
                final Runnable runnable = new DeferredAction(data, resultCode);
                final Thread thread = new Thread(runnable);
                thread.start();
            } else {
                CommonUtils.log(3, "Screen recording permission denied!", null);
                // Delivery is limited to this app's package, the same way as the reconnect
                // broadcast.
                final Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT");
                intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
                WeltaLorApplication.getAppContext().sendBroadcast(intent);
                Toast.makeText(this, R.string.toast_permission_any_permission_denied, Toast.LENGTH_LONG)
                        .show();
                inProgress = false;
            }
            // Runs on both branches once the request code matches; a result with any other code
            // leaves the activity open.
            finish();
        }
    }

}
