// Stand-in for AppCompat's AppCompatDelegateImpl (not served: AAR only): holds the host (r), the
// support action bar (w), its menu inflater (x_3), the title (y) and the window-callback wrapper (u)
// that it installs on the host's window.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.Window;

import app.weltalor.compat.WindowCallbackWrapper;

public final class AppCompatDelegateImpl {
    public final Object r;
    public ActionBar w;
    public MenuInflater x_3;
    public CharSequence y;
    public WindowCallbackWrapper u;

    public AppCompatDelegateImpl(Object host) {
        this.r = host;
    }

    /** onCreate: wraps the window callback so the action bar sees panel events. */
    public void onCreate(Bundle savedInstanceState) {
        if (this.r instanceof Activity && this.u == null) {
            final Window window = ((Activity) this.r).getWindow();
            this.u = new WindowCallbackWrapper(window.getCallback());
            window.setCallback(this.u);
            this.y = ((Activity) this.r).getTitle();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** initWindowDecorActionBar: only a theme asking for the window's action bar gets one. */
    public void A() {
        if (!(this.r instanceof Activity) || this.w != null) {
            return;
        }
        final Activity activity = (Activity) this.r;
        final TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.windowActionBar});
        final boolean hasActionBar = a.getBoolean(0, false);
        a.recycle();
        if (hasActionBar) {
            this.w = new WindowDecorActionBar(activity);
        }
    }

    /** invalidateOptionsMenu: the action bar rebuilds its menu, else the window's panel is rebuilt. */
    public void b() {
        if (this.w != null && this.w.showOverflowMenu()) {
            return;
        }
        if (this.r instanceof Activity) {
            ((Activity) this.r).getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        }
    }

    public void setTitle(CharSequence title) {
        this.y = title;
        if (this.w != null) {
            this.w.setWindowTitle(title);
        }
    }

    public void onDestroy() {
        if (this.w != null) {
            this.w.cancelMenuRefresh();
        }
    }
}
