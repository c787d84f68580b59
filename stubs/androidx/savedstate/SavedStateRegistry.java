// Stand-in for AndroidX SavedStateRegistry (not served): providers registered under a key each add a
// Bundle to the activity's saved state; the restored bundles are handed out once per key.
package androidx.savedstate;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SavedStateRegistry {
    private static final String KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key";

    public interface SavedStateProvider {
        Bundle saveState();
    }

    private final Map<String, SavedStateProvider> providers = new LinkedHashMap<>();
    private Bundle restored;

    /** registerSavedStateProvider: a key may be registered once. */
    public void b(String key, SavedStateProvider provider) {
        if (this.providers.containsKey(key)) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
        this.providers.put(key, provider);
    }

    public Bundle consumeRestoredStateForKey(String key) {
        if (this.restored == null) {
            return null;
        }
        final Bundle result = this.restored.getBundle(key);
        this.restored.remove(key);
        if (this.restored.isEmpty()) {
            this.restored = null;
        }
        return result;
    }

    public void performRestore(Bundle savedState) {
        this.restored = savedState == null ? null : savedState.getBundle(KEY);
    }

    public void performSave(Bundle outState) {
        final Bundle components = new Bundle();
        if (this.restored != null) {
            components.putAll(this.restored);
        }
        for (Map.Entry<String, SavedStateProvider> entry : this.providers.entrySet()) {
            components.putBundle(entry.getKey(), entry.getValue().saveState());
        }
        if (!components.isEmpty()) {
            outState.putBundle(KEY, components);
        }
    }
}
