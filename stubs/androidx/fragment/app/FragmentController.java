// Stand-in for AndroidX FragmentController (not served): holds the host (j_3, a FragmentActivity.HostCallbacks).
package androidx.fragment.app;

public final class FragmentController {
    public final Object j_3;

    public FragmentController(FragmentActivity.HostCallbacks host) {
        this.j_3 = host;
    }
}
