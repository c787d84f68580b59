// Stand-in for AppCompatActivity's saved-state provider lambda (not served): saves the delegate's state.
package androidx.appcompat.app;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

public final class SavedStateHook implements SavedStateRegistry.SavedStateProvider {
    public final AppCompatActivity activity;

    public SavedStateHook(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public Bundle saveState() {
        final Bundle outState = new Bundle();
        this.activity.r().onSaveInstanceState(outState);
        return outState;
    }
}
