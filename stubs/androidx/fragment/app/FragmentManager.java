// Stand-in for AndroidX FragmentManager (not served: AAR only). Adds fragments synchronously and moves
// them with the activity's state: attach (pre-attach listeners), create u(Bundle), view w(...) + G(),
// resume C(), pause B(), destroy view T(); and dispatches the options menu to them.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity.HostCallbacks;
import java.util.ArrayList;

public final class FragmentManager {
    public final HostCallbacks host;
    public final ArrayList<Fragment> added = new ArrayList<>();
    /** Highest state the fragments may reach, following the activity: -1, 1 created, 7 resumed. */
    public int state = -1;

    public FragmentManager(HostCallbacks host) {
        this.host = host;
    }

    public Fragment findFragmentByTag(String tag) {
        for (Fragment fragment : this.added) {
            if (tag != null && tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        return null;
    }

    /** Adds the fragment with its view placed in container, and brings it up to the current state. */
    public void add(ViewGroup container, Fragment fragment, String tag) {
        if (fragment.added) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        fragment.tag = tag;
        fragment.B = this.host;
        fragment.added = true;
        this.added.add(fragment);
        fragment.i = 0;
        for (Fragment.OnPreAttachedListener listener : fragment.c0) {
            listener.a();
        }
        fragment.c0.clear();
        this.moveToState(fragment, container);
    }

    private void moveToState(Fragment fragment, ViewGroup container) {
        // Unlike AndroidX, a fragment is never sent onActivityCreated, onStart or onStop here: it
        // goes from view created straight to resumed.
        if (this.state >= 1 && fragment.i < 1) {
            fragment.u(null);
            fragment.i = 1;
        }
        if (this.state >= 1 && fragment.i < 2) {
            final View view = fragment.w(LayoutInflater.from(this.host.m), container);
            fragment.P = view;
            if (view != null && container != null && view.getParent() == null) {
                container.addView(view);
            }
            fragment.i = 2;
            if (view != null) {
                fragment.G();
            }
        }
        if (this.state >= 7 && fragment.i < 7) {
            fragment.C();
            fragment.i = 7;
        }
    }

    /** Takes the fragment out again: pause, destroy its view, detach. */
    public void remove(Fragment fragment) {
        if (fragment.i >= 7) {
            fragment.B();
            fragment.i = 5;
        }
        if (fragment.i >= 2) {
            fragment.T();
            final View view = fragment.P;
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            fragment.P = null;
            fragment.i = 1;
        }
        // AndroidX would also call onStop, onDestroy and onDetach when removing a fragment; this
        // stub only pauses it and destroys its view before detaching.
        this.added.remove(fragment);
        fragment.added = false;
        fragment.B = null;
        fragment.i = -1;
    }

    public void dispatchCreate() {
        this.state = 1;
        for (Fragment fragment : new ArrayList<>(this.added)) {
            this.moveToState(fragment, null);
        }
    }

    public void dispatchResume() {
        this.state = 7;
        for (Fragment fragment : new ArrayList<>(this.added)) {
            this.moveToState(fragment, null);
        }
    }

    public void dispatchPause() {
        this.state = 1;
        for (Fragment fragment : new ArrayList<>(this.added)) {
            if (fragment.i >= 7) {
                fragment.B();
                fragment.i = 5;
            }
        }
    }

    public void dispatchDestroy() {
        for (Fragment fragment : new ArrayList<>(this.added)) {
            this.remove(fragment);
        }
        this.state = -1;
    }

    private boolean showsMenu(Fragment fragment) {
        return fragment.o() && !fragment.p() && fragment.L && fragment.menuVisible;
    }

    public boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment fragment : this.added) {
            if (this.showsMenu(fragment)) {
                fragment.v(menu, inflater);
                show = true;
            }
        }
        return show;
    }

    public boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment fragment : this.added) {
            if (this.showsMenu(fragment) && fragment.A(item)) {
                return true;
            }
        }
        return false;
    }
}
