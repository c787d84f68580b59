// Stand-in for the licensing library's obfuscated preference store (not served; R8 placed it under
// this name): reads licence values stored encrypted by CipherHolder, the default when absent or
// not readable.
package app.weltalor.compat;

import android.content.SharedPreferences;

import licensing.CipherHolder;

public final class DocumentRef {
    public final SharedPreferences preferences;
    public final CipherHolder cipherHolder;

    public DocumentRef(SharedPreferences preferences, CipherHolder cipherHolder) {
        this.preferences = preferences;
        this.cipherHolder = cipherHolder;
    }

    public String getString(String key, String defaultValue) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return defaultValue;
        }
        String value = cipherHolder.unobfuscate(stored, key);
        return value != null ? value : defaultValue;
    }
}
