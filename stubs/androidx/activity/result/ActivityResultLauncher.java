// Stand-in for the launcher AndroidX Fragment.registerForActivityResult returns (not served): it
// launches through the registry launcher that androidx.fragment.app.RegisterForResultListener stored on attach.
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContract;
import java.util.concurrent.atomic.AtomicReference;

import androidx.fragment.app.Fragment;

public final class ActivityResultLauncher {
    public final AtomicReference reference;

    public ActivityResultLauncher(Fragment fragment, AtomicReference reference, ActivityResultContract contract, int kind) {
        this.reference = reference;
    }

    public void launch(Object input) {
        ActivityResultRegistry.Launcher launcher = (ActivityResultRegistry.Launcher) reference.get();
        if (launcher == null) {
            throw new IllegalStateException("Operation cannot be started before fragment is in created state");
        }
        launcher.launch(input);
    }
}
