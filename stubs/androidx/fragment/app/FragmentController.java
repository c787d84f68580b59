// Stand-in for AndroidX FragmentController (not served): holds the host (j_3, a w_2).
package androidx.fragment.app;

public final class FragmentController {
    public final Object j_3;

    public FragmentController(w_2 host) {
        this.j_3 = host;
    }
}
