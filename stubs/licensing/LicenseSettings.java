// Stand-in for the licensing library's server-managed policy (not served; the app fills its
// fields from its own preferences file). The only licence server here refuses, so neither a
// stored nor a remembered answer allows access: isValid always answers false.
package licensing;

import app.weltalor.compat.DocumentRef;

public final class LicenseSettings {
    public static final int NOT_LICENSED = 561;
    public static final int RETRY = 291;

    public long lastResponseTime;
    public DocumentRef preferences;
    public String licensingUrl;
    public String userId;
    public int lastResponse;
    public long validityTimestamp;
    public long retryUntil;
    public long maxRetries;
    public long retryCount;

    public boolean isValid() {
        return false;
    }
}
