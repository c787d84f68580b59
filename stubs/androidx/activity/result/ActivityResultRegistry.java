// Stand-in for AndroidX ActivityResultRegistry (not served: AAR only), one per activity. A launch
// goes through a headless platform android.app.Fragment, whose onActivityResult parses the result
// with the contract and hands it to the registered callback.
package androidx.activity.result;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityResultRegistry {
    private static final String TAG = "androidx.activity.result.ActivityResultRegistry";
    private static final WeakHashMap<Activity, ActivityResultRegistry> registries = new WeakHashMap<>();

    public final Activity activity;
    final Map<Integer, Launcher> launchers = new HashMap<>();
    private int nextRequestCode = 0x10000;

    private ActivityResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public static synchronized ActivityResultRegistry of(Activity activity) {
        ActivityResultRegistry registry = registries.get(activity);
        if (registry == null) {
            registry = new ActivityResultRegistry(activity);
            registries.put(activity, registry);
        }
        return registry;
    }

    public Launcher register(ActivityResultContract contract, ActivityResultCallback callback) {
        // Request codes here count up from 0x10000 masked to 16 bits, so the first launcher gets 0
        // and the next 1. AndroidX instead keys each registration by a caller-given string and
        // picks its request codes at random.
        Launcher launcher = new Launcher(this, nextRequestCode++ & 0xFFFF, contract, callback);
        launchers.put(launcher.requestCode, launcher);
        return launcher;
    }

    public static final class Launcher {
        public final ActivityResultRegistry registry;
        public final int requestCode;
        public final ActivityResultContract contract;
        public final ActivityResultCallback callback;

        Launcher(ActivityResultRegistry registry, int requestCode, ActivityResultContract contract, ActivityResultCallback callback) {
            this.registry = registry;
            this.requestCode = requestCode;
            this.contract = contract;
            this.callback = callback;
        }

        public void launch(Object input) {
            Activity activity = registry.activity;
            FragmentManager manager = activity.getFragmentManager();
            ResultFragment fragment = (ResultFragment) manager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new ResultFragment();
                manager.beginTransaction().add(fragment, TAG).commitNow();
            }
            fragment.startActivityForResult(contract.createIntent(activity, input), requestCode);
        }
    }

    public static final class ResultFragment extends android.app.Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Launcher launcher = of(getActivity()).launchers.get(requestCode);
            if (launcher != null) {
                launcher.callback.onActivityResult(launcher.contract.parseResult(resultCode, data));
            }
        }
    }
}
