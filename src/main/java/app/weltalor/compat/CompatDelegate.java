/*
 * Implements an accordion toggle policy and a DNS-SD registration listener, and also carries
 * licence-result and activity-registry methods, all in one class. The type field is a tag set by
 * the caller and delegate is the object the instance serves; no method here reads type. The
 * PreferencesFragment constructor fixes type 28.
 */
package app.weltalor.compat;

import android.content.Intent;
import android.support.v4.media.MediaUtils;

import androidx.activity.result.ActivityResultRegistry;

import app.weltalor.util.CommonUtils;

import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

import app.weltalor.fragments2.PreferencesFragment;
import app.weltalor.receivers.LicenseCheckReceiver;
import pl.outofmemory.roboaccordion.RoboAccordionTogglePolicy;

public class CompatDelegate implements
    RoboAccordionTogglePolicy,
    RegisterListener
{
    public int type;
    public final Object delegate;

    public CompatDelegate(int type, Object delegate) {
        this.type = type;
        this.delegate = delegate;
    }

    public CompatDelegate(PreferencesFragment preferencesFragment) {
        this(28, preferencesFragment);
    }

    /**
     * Both licence outcomes call this after storing the cached result, so the broadcast always
     * follows the new value.
     */
    public static void broadcastLicenseUpdate() {
        Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_UPDATED_LICENSE_STATUS");
        MediaUtils.sendPackageBroadcast(intent, intent);
    }

    /**
     * Type 27: the licence check's answer (delegate: the LicenseCheckReceiver) is cached and the
     * app is told.
     */
    public final void allow(int reason) {
        LicenseCheckReceiver.cachedResult = Boolean.TRUE;
        broadcastLicenseUpdate();
    }

    /**
     * Same as allow but stores false.
     */
    public final void dontAllow(int reason) {
        LicenseCheckReceiver.cachedResult = Boolean.FALSE;
        broadcastLicenseUpdate();
    }

    /**
     * Type 23: the activity-result registry of the fragment's host activity.
     */
    public final ActivityResultRegistry getActivityResultRegistry() {
        // The delegate must be a PreferencesFragment, or the cast throws ClassCastException.
        return ActivityResultRegistry.of(((PreferencesFragment) this.delegate).f());
    }

    /**
     * Type 28: the settings accordion keeps one section open; tapping the open one closes it.
     */
    @Override
    public final int nextExpanded(int expanded, int tapped) {
        // Example: with section 2 open, tapping 2 gives -1 (none open) and tapping 4 gives 4.
        return tapped == expanded ? -1 : tapped;
    }

    @Override
    public final void operationFailed(DNSSDService dNSSDService, int n) {
        // Logs at level 6; the error code n is not part of the message.
        CommonUtils.log(6, "Failed to register DACP-server", null);
    }

    @Override
    public final void serviceRegistered(DNSSDRegistration dNSSDRegistration, int n, String string, String string2, String string3) {
        // The DNS-SD listener passes the registered service name as the first string, and it is
        // logged at level 3.
        CommonUtils.log(3, "DACP-server registered: " + string, null);
    }
}
