/*
 * A click starts the stored intent through the settings fragment, whatever the kind;
 * Fragment.startActivity throws if that fragment is no longer attached to its activity, so the
 * dialog must not outlive it.
 */
package listeners;

import android.content.Intent;

import app.weltalor.fragments2.PreferencesFragment;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog button that starts an activity from the settings page (kind 3: open Magisk).
 */
public final class LaunchIntentListener implements MaterialDialog.SingleButtonCallback {
    public final PreferencesFragment fragment;
    public final int kind;
    public final Intent intent;

    public LaunchIntentListener(PreferencesFragment fragment, int kind, Intent intent) {
        this.fragment = fragment;
        this.kind = kind;
        this.intent = intent;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        this.fragment.startActivity(this.intent);
    }
}
