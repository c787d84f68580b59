/*
 * Handles the user toggling a sink type on or off in the preferences screen. It stores the choice
 * as a boolean preference, dims or brightens the type's icon and label, and broadcasts a discovery
 * restart for that prefix. Enabling the file storage sink with no storage location is refused, and
 * the fragment's activity result launcher is started instead.
 */
package app.weltalor.fragments2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.media.MediaUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkState;
import filestorage.FileStorageSink;
import recorder.RecorderSettings;

public final class SinkEnableListener implements CompoundButton.OnCheckedChangeListener {
	public final PreferencesFragment owner;
	public final Class sinkClass;
    public final String sinkPrefix;
	public final ImageView imageView;
	public final TextView textView;

	public SinkEnableListener(PreferencesFragment owner, Class sinkClass, String sinkPrefix, ImageView image, TextView label) {
		this.owner = owner;
		this.sinkClass = sinkClass;
        this.sinkPrefix = sinkPrefix;
		this.imageView = image;
		this.textView = label;
	}

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        PreferencesFragment fragment = owner;
        // Only changes made while the button is pressed are handled, so checked states set from
        // code are ignored.
        if (!buttonView.isPressed())
        {
            return;
        }
        // the file storage sink cannot be enabled without a storage location
        if (isChecked && sinkClass == FileStorageSink.class && RecorderSettings.getStorageLocation() == null)
        {
            // The switch is reverted, a long toast is shown, and the launcher starts with
            // Uri.EMPTY.
            buttonView.setChecked(false);
            Toast.makeText(fragment.getContext(), R.string.filestorage_none, Toast.LENGTH_LONG).show();
            Uri uri = Uri.EMPTY;
            fragment.activityResultLauncher.launch(uri);
            return;
        }
        SharedPreferences.Editor editor = WeltaLorApplication.preferences.edit();
        // The key is "enable" plus the prefix, so a prefix Foo is stored as enableFoo.
        editor.putBoolean("enable" + sinkPrefix, isChecked);
        editor.apply();
        Drawable drawable = AudioSink.getDrawable(sinkClass, SinkState.DISCONNECTED);
        imageView.setImageDrawable(drawable);
        // Enabled types show at 0.87 alpha and disabled ones at 0.34, with the icon always in its
        // disconnected form.
        imageView.setAlpha(isChecked ? 0.87F : 0.34F);
        float alpha = isChecked ? 0.87F : 0.34F;
        textView.setAlpha(alpha);
        Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_RESTART_DISCOVERY");
        intent.putExtra("BROADCAST_ACTION_EXTRA_SINK_PREFIX", sinkPrefix);
        MediaUtils.sendPackageBroadcast(intent, intent);
    }
}
