// Stand-in for the licensing library's checker (not served). The licence server is a host this
// machine lacks: whether the bind fails (execute: connection error, RETRY) or a connection comes up
// (drainQueue), every queued check is answered NOT_LICENSED. Nothing is ever granted here.
package licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Queue;

public final class LicenseChecker implements ServiceConnection {
    public static final SecureRandom random = new SecureRandom();

    public final Context context;
    public final LicenseSettings settings;
    public final String deviceKey;
    public final String salt;
    public IBinder service;
    public final Queue<LicenseValidationTask> pending = new LinkedList<>();

    public LicenseChecker(Context context, LicenseSettings settings, String publicKey) {
        this.context = context;
        this.settings = settings;
        this.deviceKey = context.getPackageName();
        String versionCode;
        try {
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(deviceKey, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = "";
        }
        this.salt = versionCode;
    }

    /** The licensing service could not be reached. */
    public synchronized void execute(LicenseValidationTask task) {
        task.handleResponse(LicenseSettings.RETRY);
    }

    /** Sends the queued checks to the server, which refuses each one. */
    public synchronized void drainQueue() {
        LicenseValidationTask task;
        while ((task = pending.poll()) != null) {
            task.handleResponse(LicenseSettings.NOT_LICENSED);
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        service = binder;
        drainQueue();
        service = null;
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
