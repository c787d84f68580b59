// Stand-in for the licensing library's server-managed policy (not served; the app fills its
// fields from its own preferences file): access is allowed only for a LICENSED answer that is
// still valid, or within the retry allowance after a RETRY.
package licensing;

import app.weltalor.compat.DocumentRef;

public final class LicenseSettings {
    public static final int LICENSED = 256;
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
        long now = System.currentTimeMillis();
        if (lastResponse == LICENSED) {
            return now <= validityTimestamp;
        }
        if (lastResponse == RETRY && now < lastResponseTime + 60000L) {
            return now <= retryUntil || retryCount <= maxRetries;
        }
        return false;
    }

    /** Records a server answer (kept in memory; the refusing server hands out no validity). */
    public void processServerResponse(int response) {
        retryCount = response == RETRY ? retryCount + 1 : 0;
        if (response != LICENSED) {
            validityTimestamp = 0L;
        }
        lastResponse = response;
        lastResponseTime = System.currentTimeMillis();
    }
}
