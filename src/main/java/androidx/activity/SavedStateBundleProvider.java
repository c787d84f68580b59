/*
 * Builds a saved-state Bundle in one of three ways chosen by kind. Kind 0 stores the result
 * registry of a ComponentActivity. Kind 1 pumps a FragmentActivity's fragment host, then
 * dispatches its stop event. Every other kind delegates to a FragmentManager.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity.HostCallbacks;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashMap;

import state.BundleProvider;

public final class SavedStateBundleProvider implements BundleProvider {
    public final int kind;
    public final Object target;

    public SavedStateBundleProvider(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // state.BundleProvider
    public final Bundle saveState() {
        switch (kind) {
            case 0:
                ComponentActivity componentActivity = (ComponentActivity) target;
                componentActivity.getClass();
                Bundle bundle = new Bundle();
                androidx.activity.result.g_2 registry = componentActivity.r;
                registry.getClass();
                HashMap hashMap = registry.b;
                // keySet and values of an unchanged HashMap iterate in the same order, so the
                // request-code list and the key list line up by index.
                bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList(hashMap.values()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList(hashMap.keySet()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList(registry.d));
                // The pending-results bundle is cloned, so later changes to the registry's bundle
                // do not alter the saved copy.
                bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", (Bundle) registry.g.clone());
                return bundle;
            case 1:
                FragmentActivity fragmentActivity = (FragmentActivity) target;
                // The loop body is empty and repeats FragmentActivity.q until it returns false. ON_STOP is
                // dispatched only after that, and an empty bundle is saved.
                while (FragmentActivity.q(((HostCallbacks) fragmentActivity.z.j_3).l)) {
                }
                fragmentActivity.A.f(Lifecycle.Event.ON_STOP);
                return new Bundle();
            default:
                // Any kind other than 0 or 1 lands here and must come with a FragmentManager
                // target.
                return ((FragmentManager) target).T();
        }
    }
}
