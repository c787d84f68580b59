// Stand-in for AndroidX Core's ContextCompat (not served as a jar) under the name R8 gave it here:
// checkPermission hands on to content.ContextCompat.checkSelfPermission.
package support;

import android.content.Context;

import content.ContextCompat;

public final class ServiceCallback {
    private ServiceCallback() {
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
