// Stand-in for the licensing library's per-check validator (not served): on a server answer, tells
// the callback (CompatDelegate role 27) whether the policy allows access.
package licensing;

import app.weltalor.compat.CompatDelegate;

import retry.RetryPolicy;

public final class LicenseValidationTask {
    public final LicenseSettings settings;
    public final CompatDelegate callback;

    public LicenseValidationTask(LicenseSettings settings, RetryPolicy retryPolicy, CompatDelegate callback, int nonce, String packageName, String versionCode) {
        this.settings = settings;
        this.callback = callback;
    }

    public void handleResponse(int response) {
        if (settings.isValid()) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }
}
