package listeners;

import android.content.Intent;

import app.weltalor.fragments2.PreferencesFragment;

import dialogs.PlayerCallback;
import dialogs.PlayerEvent;

/**
 * Dialog button that starts an activity from the settings page (kind 3: open Magisk).
 */
public final class LaunchIntentListener implements PlayerCallback {
    public final PreferencesFragment fragment;
    public final int kind;
    public final Intent intent;

    public LaunchIntentListener(PreferencesFragment fragment, int kind, Intent intent) {
        this.fragment = fragment;
        this.kind = kind;
        this.intent = intent;
    }

    @Override
    public void onButtonClick(PlayerEvent dialog) {
        this.fragment.startActivity(this.intent);
    }
}
