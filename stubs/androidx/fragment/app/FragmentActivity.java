// Stand-in for AndroidX ComponentActivity + FragmentActivity (not served: AAR only): saved-state
// registry (m), context-available listeners (l), and the fragment host (z) whose manager follows this
// activity's lifecycle and takes part in its options menu.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.savedstate.SavedStateRegistryController;

import java.util.ArrayList;

public class FragmentActivity extends Activity {
    public final SavedStateRegistryController m = new SavedStateRegistryController();
    public final FragmentController z = new FragmentController(new HostCallbacks(this));
    public final ArrayList<OnContextAvailableListener> contextListeners = new ArrayList<>();

    /** addOnContextAvailableListener. */
    public final void l(OnContextAvailableListener listener) {
        this.contextListeners.add(listener);
    }

    public final FragmentManager getSupportFragmentManager() {
        return ((HostCallbacks) this.z.j_3).l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.m.b.performRestore(savedInstanceState);
        for (OnContextAvailableListener listener : new ArrayList<>(this.contextListeners)) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
        this.getSupportFragmentManager().dispatchCreate();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.getSupportFragmentManager().dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AndroidX also dispatches onStart and onStop to fragments from the activity's onStart and
        // onStop; this stub has no such step.
        this.getSupportFragmentManager().dispatchPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getSupportFragmentManager().dispatchDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the registry's bundles are saved here; AndroidX also saves the fragment manager's
        // state so that added fragments are rebuilt after the activity is recreated, which this
        // stub never does.
        super.onSaveInstanceState(outState);
        this.m.b.performSave(outState);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            final boolean show = super.onCreatePanelMenu(featureId, menu);
            return show | this.getSupportFragmentManager().dispatchCreateOptionsMenu(menu, this.getMenuInflater());
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        return featureId == Window.FEATURE_OPTIONS_PANEL && this.getSupportFragmentManager().dispatchOptionsItemSelected(item);
    }

    // Stand-in for AndroidX FragmentActivity.HostCallbacks (not served): links fragments to their activity
    // (m) and to the activity's fragment manager (l).
    public static final class HostCallbacks {
        public final FragmentActivity m;
        public final FragmentManager l;

        public HostCallbacks(FragmentActivity activity) {
            this.m = activity;
            this.l = new FragmentManager(this);
        }
    }
}
