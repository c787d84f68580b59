/*
 * Finishes at once on every launch and does nothing else unless the launching intent's
 * "BROADCAST_EXTRA" string is "BROADCAST_ACTION_RECONNECT". In that case it first sends the
 * reconnect broadcast. Any other value, including a missing extra, only logs before and after
 * finishing.
 */
package app.weltalor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.weltalor.WeltaLorApplication;
import app.weltalor.util.CommonUtils;

public class DummyActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent pendingIntent = getIntent();
        // getStringExtra gives null when the extra is absent; calling equals on the literal makes
        // null fall through to the else branch without an exception.
        final String broadcastExtra = pendingIntent.getStringExtra("BROADCAST_EXTRA");
        if ("BROADCAST_ACTION_RECONNECT".equals(broadcastExtra)) {
            CommonUtils.log(3, "DummyActivity triggering connect..", null);
            final Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_RECONNECT");
            // setPackage limits delivery to receivers inside this app's own package.
            intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            WeltaLorApplication.getAppContext().sendBroadcast(intent);
            CommonUtils.log(3, "DummyActivity triggered connect!", null);
            finish();
        } else {
            CommonUtils.log(3, "Service keep-alive triggered!", null);
            finish();
            CommonUtils.log(3, "Service keep-alive finished!", null);
        }
    }

}
