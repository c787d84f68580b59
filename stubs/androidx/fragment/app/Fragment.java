// Stand-in for AndroidX Fragment (not served: AAR only). Keeps the obfuscated member names the app's
// fragments use; the FragmentManager drives the lifecycle callbacks below.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity.HostCallbacks;
import java.util.ArrayList;

public class Fragment {
    /** State: -1 initializing, 0 attached, 1 created, 2 view created, 5 started, 7 resumed. */
    public int i = -1;
    /** Listeners run once the fragment is attached (registerForActivityResult before attach). */
    public final ArrayList<OnPreAttachedListener> c0 = new ArrayList<>();
    /** mCalled: set by every lifecycle callback of this class. */
    public boolean N;
    /** The fragment's view, from w(...). */
    public View P;
    /** hasOptionsMenu. */
    public boolean L;
    /** userVisibleHint. */
    public boolean userVisibleHint = true;
    /** The host; null while detached. */
    public HostCallbacks B;
    public String tag;
    public boolean added;
    public boolean hidden;
    public boolean menuVisible = true;

    public Fragment() {
    }

    /** Stand-in for an OnPreAttachedListener. */
    public abstract static class OnPreAttachedListener {
        public abstract void a();
    }

    /** getActivity(). */
    public final FragmentActivity f() {
        return this.B == null ? null : this.B.m;
    }

    public final Context getContext() {
        return this.B == null ? null : this.B.m;
    }

    /** requireContext(). */
    public final Context i() {
        final Context context = this.getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    public final Context requireContext() {
        return this.i();
    }

    public final String l(int resId) {
        return this.i().getResources().getString(resId);
    }

    public final String m(int resId, Object... formatArgs) {
        return this.i().getResources().getString(resId, formatArgs);
    }

    public final String getString(int resId) {
        return this.l(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return this.m(resId, formatArgs);
    }

    public void startActivity(Intent intent) {
        if (this.B == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        this.B.m.startActivity(intent);
    }

    /** isAdded(). */
    public final boolean o() {
        return this.B != null && this.added;
    }

    /** isHidden(). */
    public final boolean p() {
        return this.hidden;
    }

    /** setRetainInstance(true): the instance is kept by its manager (findFragmentByTag) rather than rebuilt. */
    public final void P() {
    }

    /** setMenuVisibility: only menu-visible fragments add their items to the options menu. */
    public void setMenuVisibility(boolean visible) {
        if (this.menuVisible != visible) {
            this.menuVisible = visible;
            if (this.L && this.o() && !this.p()) {
                this.B.m.invalidateOptionsMenu();
            }
        }
    }

    /** onCreate(Bundle). */
    public void u(Bundle savedInstanceState) {
        this.N = true;
    }

    /** onCreateView(inflater, container). */
    public View w(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** onViewCreated. */
    public void G() {
    }

    /** onCreateOptionsMenu. */
    public void v(Menu menu, MenuInflater inflater) {
    }

    /** onOptionsItemSelected. */
    public boolean A(MenuItem item) {
        return false;
    }

    /** onPause. */
    public void B() {
        this.N = true;
    }

    /** onResume. */
    public void C() {
        this.N = true;
    }

    /** onDestroyView. */
    public void T() {
        this.N = true;
    }

    /** setUserVisibleHint. */
    public void Q(boolean isVisibleToUser) {
        this.userVisibleHint = isVisibleToUser;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this)) + (tag != null ? " tag=" + tag : "") + "}";
    }
}
