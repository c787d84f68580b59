/*
 * Groups three callbacks bound to one preferences fragment. The first handles an activity result
 * carrying a Uri, which becomes the storage location. The second is a dialog button that opens a
 * web link from resources. The third is a text input that sets the default track name. The Uri
 * path stores the location, enables file storage, rebuilds the preference views and asks discovery
 * to restart.
 */
package app.weltalor.fragments2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.SinkManager;

import com.afollestad.materialdialogs.MaterialDialog;

import recorder.RecorderSettings;

import pl.outofmemory.roboaccordion.RoboAccordionView;

public final class SettingsDialogCallbacks implements ActivityResultCallback, MaterialDialog.InputCallback, MaterialDialog.SingleButtonCallback {
    public final PreferencesFragment fragment;

    public SettingsDialogCallbacks(PreferencesFragment preferencesFragment) {
        this.fragment = preferencesFragment;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        Uri uri = (Uri) result;
        PreferencesFragment preferencesFragment = this.fragment;
        // A null result means no Uri was returned, and nothing changes.
        if (uri != null) {
            // Persisting the write grant keeps access to the Uri across restarts. The call throws
            // if the result did not carry a persistable grant.
            WeltaLorApplication.getAppContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // commit() stores the flag synchronously before the recorder's storage location is set
            // and the preferences are rebuilt.
            WeltaLorApplication.preferences.edit().putBoolean("enableFileStorage", true).commit();
            RecorderSettings.setStorageLocation(true, uri);
            preferencesFragment.setupPreferences();
            ((RoboAccordionView) preferencesFragment.P.findViewById(R.id.accordion)).a();
            // The restart-discovery broadcast carries the sink prefix "FileStorage" and is limited
            // to this app's package.
            Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_RESTART_DISCOVERY");
            intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            intent.putExtra("BROADCAST_ACTION_EXTRA_SINK_PREFIX", "FileStorage");
            WeltaLorApplication.getAppContext().sendBroadcast(intent);
        }
    }

    @Override // com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback
    public final void onButtonClick(MaterialDialog playerEvent) {
        Fragment preferencesFragment = this.fragment;
        // The link opens with ACTION_VIEW; startActivity throws if no installed app can handle it.
        preferencesFragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(preferencesFragment.getString(R.string.link_magisk_website))));
    }

    @Override // com.afollestad.materialdialogs.MaterialDialog.InputCallback
    public final void onTextChanged(Editable editable) {
        PreferencesFragment preferencesFragment = this.fragment;
        String name = editable.toString();
        SharedPreferences.Editor edit = WeltaLorApplication.preferences.edit();
        // Empty input removes the key instead of storing an empty string, so readers fall back to
        // their own default.
        if (TextUtils.isEmpty(name)) {
            edit.remove("defaultTrackName");
        } else {
            edit.putString("defaultTrackName", name);
        }
        edit.apply();
        // After the save, SinkManager.setMetadata is called with all three arguments null, and the
        // fragment's track-name display is then set up again.
        SinkManager.setMetadata(null, null, null);
        preferencesFragment.setupDefaultTrackName();
    }
}
