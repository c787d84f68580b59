// Stand-in for AndroidX FragmentActivity.HostCallbacks (not served): links fragments to their activity
// (m) and to the activity's fragment manager (l).
package androidx.fragment.app;

public final class w_2 {
    public final x_2 m;
    public final l0_2 l;

    public w_2(x_2 activity) {
        this.m = activity;
        this.l = new l0_2(this);
    }
}
