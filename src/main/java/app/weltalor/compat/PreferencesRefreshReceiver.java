package app.weltalor.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.weltalor.fragments2.PreferencesFragment;

/**
 * Kind 2: the settings page's receiver for audio-source, file-storage and settings changes; it
 * rebuilds every preference row.
 */
public final class PreferencesRefreshReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public PreferencesRefreshReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ((PreferencesFragment) this.target).setupPreferences();
    }
}
