// Stand-in for AndroidX Core's ContextCompat (not served as a jar): checkSelfPermission.
package support;

import android.content.Context;
import android.os.Process;

public final class ServiceCallback {
    private ServiceCallback() {
    }

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
