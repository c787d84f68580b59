// Stand-in for AndroidX FragmentController (not served): holds the host (j_3, a HostCallbacks).
package androidx.fragment.app;

import androidx.fragment.app.FragmentActivity.HostCallbacks;

public final class FragmentController {
    public final Object j_3;

    public FragmentController(HostCallbacks host) {
        this.j_3 = host;
    }
}
