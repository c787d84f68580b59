// Stand-in for the launcher AndroidX Fragment.registerForActivityResult returns (not served): it
// launches through the registry launcher that androidx.fragment.app.q_2 stored on attach.
package androidx.activity.result;

import java.util.concurrent.atomic.AtomicReference;

import androidx.fragment.app.Fragment;
import contracts.ResultContract;

public final class d_2 {
    public final AtomicReference reference;

    public d_2(Fragment fragment, AtomicReference reference, ResultContract contract, int kind) {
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
