// Stand-in for AndroidX Fragment.registerForActivityResult's pre-attach listener (not served): once
// the fragment is attached, it registers the contract and callback with the registry the supplier
// gives and stores the registry launcher in the shared reference.
package androidx.fragment.app;

import androidx.activity.result.contract.ActivityResultContract;
import java.util.concurrent.atomic.AtomicReference;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultRegistry;
import app.weltalor.compat.CompatDelegate;

public final class RegisterForResultListener extends Fragment.OnPreAttachedListener {
    public final CompatDelegate registrySupplier;
    public final AtomicReference reference;
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;

    public RegisterForResultListener(Fragment fragment, CompatDelegate registrySupplier, AtomicReference reference, ActivityResultContract contract, ActivityResultCallback callback) {
        this.registrySupplier = registrySupplier;
        this.reference = reference;
        this.contract = contract;
        this.callback = callback;
    }

    @Override
    public void a() {
        ActivityResultRegistry registry = registrySupplier.getActivityResultRegistry();
        reference.set(registry.register(contract, callback));
    }
}
