package app.weltalor.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.airplay.AirPlaySession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.airplay.RaopReceiver;

/**
 * Discovery as the app drives it: with Wi-Fi up, the restart-discovery broadcast for "AirPlay"
 * (as the sinks page's refresh and the protocol switches send it) restarts the mDNS browser, and
 * the stand-in receiver announced on this machine becomes an AirPlay sink with its TXT settings.
 * The pom points the dnssd stand-in at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MdnsDeviceBrowserTest {

    /** Wi-Fi up as the network receiver sees it; shared with AirPlaySessionTest. */
    public static void connectWifi() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent("app.weltalor.BROADCAST_ACTION_FORCE_NETWORK_CHECK").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void restartDiscoveryListsTheAnnouncedReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connectWifi();
        try (RaopReceiver receiver = new RaopReceiver()) {
            receiver.announce("0A1B2C3D4E5F@Stand-in", "et=0,4", "md=0,1,2", "pw=true");
            app.sendBroadcast(new Intent("app.weltalor.BROADCAST_ACTION_RESTART_DISCOVERY").setPackage(app.getPackageName())
                    .putExtra("BROADCAST_ACTION_EXTRA_SINK_PREFIX", "AirPlay"));
            AirPlaySession sink = null;
            for (int i = 0; i < 300 && (sink == null || sink.getPort() != receiver.getPort()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
                for (AudioSink s : SinkManager.getAllSinks()) {
                    if ("Stand-in".equals(s.getName())) sink = (AirPlaySession) s;
                }
            }
            assertNotNull(sink);
            assertEquals(receiver.getPort(), sink.getPort());
            assertEquals("127.0.0.1", sink.getAddress());
            assertTrue(sink.isProtected() && sink.isRequiresRtspAuthSetup() && !sink.shouldEncrypt());
            assertTrue(sink.isSupportsMetaData() && sink.isSupportsArtwork());
        }
    }

    @Test
    public void startAfterAnInterruptedStopBrowsesOnAFreshService() throws Exception {
        for (MdnsDiscovery running : MdnsDiscovery.activeBrowsers.toArray(new MdnsDiscovery[0])) running.doStop(false);
        MdnsDeviceBrowser first = new MdnsDeviceBrowser(0), second = new MdnsDeviceBrowser(1);
        first.doStart();
        // a stop interrupted while the service ends leaves it running, holding the permit
        MdnsDiscovery.activeBrowsers.remove(first);
        second.doStart();
        assertTrue(MdnsDiscovery.activeBrowsers.contains(second) && second.browser != null);
        second.doStop(false);
        assertEquals(1, MdnsDiscovery.serviceSemaphore.availablePermits());
    }
}
