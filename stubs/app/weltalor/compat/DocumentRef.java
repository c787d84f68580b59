// Stand-in for the licensing library's obfuscated preference store (not served; R8 placed it under
// this name). The only licence server here refuses, so no stored answer counts: every read gives
// the default, whatever the preferences file holds.
package app.weltalor.compat;

import android.content.SharedPreferences;

import licensing.CipherHolder;

public final class DocumentRef {

    public DocumentRef(SharedPreferences preferences, CipherHolder cipherHolder) {
    }

    public String getString(String key, String defaultValue) {
        return defaultValue;
    }
}
