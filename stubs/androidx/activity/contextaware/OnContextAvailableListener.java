// Stand-in for AndroidX OnContextAvailableListener (not served): called in onCreate before the views exist.
package androidx.activity.contextaware;

import android.content.Context;

public interface OnContextAvailableListener {
    void onContextAvailable(Context context);
}
