package recorder;

import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.media.MediaUtils;

import app.weltalor.WeltaLorApplication;

/**
 * The capture settings: the audio source (the RecordingSource codes 1 MICROPHONE, 2 RSC, 3 NATIVE,
 * stored by name) and the tree URI the file recorder writes into.
 */
public final class RecorderSettings {

    private RecorderSettings() {
    }

    public static int getAudioSource() {
        // Until the user picks another source, the microphone is used.
        return MediaUtils.parseRecordingSource(WeltaLorApplication.preferences.getString("recordingSource", MediaUtils.toAudioSourceName(1)));
    }

    public static void setAudioSource(int source) {
        WeltaLorApplication.preferences.edit().putString("recordingSource", MediaUtils.toAudioSourceName(source)).apply();
    }

    public static Uri getStorageLocation() {
        String location = WeltaLorApplication.preferences.getString("fileStorageLocation", null);
        return location != null ? Uri.parse(location) : null;
    }

    /** A null location clears it; commit writes synchronously, otherwise the write is applied. */
    public static void setStorageLocation(boolean commit, Uri location) {
        SharedPreferences.Editor editor = WeltaLorApplication.preferences.edit();
        if (location != null) {
            editor.putString("fileStorageLocation", location.toString());
        } else {
            editor.remove("fileStorageLocation");
        }
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
