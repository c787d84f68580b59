/*
 * Handles clicks on several preference controls, with the constructor's action code picking the
 * behaviour. Code 0 switches the dark theme, codes 1 and 2 set the recorder's audio source, code 3
 * starts work on a new thread, and any other code sets the media-server toggle. Codes 0 and the
 * default branch cast the clicked view to CheckedTextView.
 */
package app.weltalor.fragments2;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;

import app.weltalor.WeltaLorApplication;
import app.weltalor.activities.MainActivity;

import recorder.RecorderSettings;

public final class SettingsChoiceListener implements View.OnClickListener {
    public final int action;
    public final PreferencesFragment fragment;

    public SettingsChoiceListener(PreferencesFragment preferencesFragment, int action) {
        this.action = action;
        this.fragment = preferencesFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                PreferencesFragment preferencesFragment = this.fragment;
                boolean isChecked = ((CheckedTextView) view).isChecked();
                // commit() writes synchronously, so the theme flag is stored before applyTheme and
                // recreate run.
                WeltaLorApplication.preferences.edit().putBoolean("useDarkTheme", isChecked).commit();
                ((MainActivity) preferencesFragment.f()).applyTheme();
                // The notification-changed broadcast goes out, limited to this package, before the
                // activity is recreated.
                Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_NOTIFICATION_CHANGED");
                intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
                WeltaLorApplication.getAppContext().sendBroadcast(intent);
                preferencesFragment.f().recreate();
                return;
            case 1:
                PreferencesFragment preferencesFragment2 = this.fragment;
                // Audio source 1 calls updateMediaServerToggle, while source 3 in the next case
                // turns the media server off. Both cases then call setupAudioSourceRadios.
                RecorderSettings.setAudioSource(1);
                preferencesFragment2.updateMediaServerToggle();
                preferencesFragment2.setupAudioSourceRadios();
                return;
            case 2:
                PreferencesFragment preferencesFragment3 = this.fragment;
                RecorderSettings.setAudioSource(3);
                preferencesFragment3.setMediaServerEnabled(false);
                preferencesFragment3.setupAudioSourceRadios();
                return;
            case 3:
                PreferencesFragment preferencesFragment4 = this.fragment;
                // The work runs on a new thread, so the click handler returns at once.
                new Thread(new androidx.activity.DeferredRunnable(8, preferencesFragment4)).start();
                return;
            default:
                PreferencesFragment preferencesFragment5 = this.fragment;
                // The media-server setting follows the checked state of the clicked view.
                preferencesFragment5.setMediaServerEnabled(((CheckedTextView) view).isChecked());
                return;
        }
    }
}
