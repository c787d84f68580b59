// Stand-in for AndroidX SavedStateRegistryController (not served): owns the registry (b).
package androidx.savedstate;

public final class SavedStateRegistryController {
    public final SavedStateRegistry b = new SavedStateRegistry();
}
