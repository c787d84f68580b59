package app.weltalor.sinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.weltalor.WeltaLorApplication;
import app.weltalor.connection.MdnsDiscovery;
import app.weltalor.services.NotificationService;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the sink tests share: the app started as on a device (network up, microphone capture of a
 * made tone of 0x11 bytes, the foreground service and with it the discoveries), the stream-control
 * broadcasts, and waiting while the main looper runs.
 */
public final class StandInApp {
    public static final byte TONE = 0x11;

    private StandInApp() {
    }

    public static void start() throws Exception {
        device(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, TONE);
                try {
                    // about as long as that much audio lasts
                    Thread.sleep(sizeInBytes * 1000L / 176400);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        Robolectric.buildService(NotificationService.class).create();
        settle();
    }

    /** The device as the tests run it: network up, the microphone allowed and chosen, hearing the source. */
    public static Application device(ShadowAudioRecord.AudioRecordSource microphone) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WeltaLorApplication.preferences.edit().putString("recordingSource", "MICROPHONE").commit();
        ShadowAudioRecord.setSource(microphone);
        return app;
    }

    /** Lets the discoveries that the network and screen broadcasts restart run their course. */
    public static void settle() throws Exception {
        await(() -> null, 20);
    }

    /** Waits until the app's discovery browses for the service type, so an announcement is seen. */
    public static void browsing(String serviceType) throws Exception {
        assertEquals(Boolean.TRUE, await(() -> {
            synchronized (MdnsDiscovery.activeBrowsers) {
                return MdnsDiscovery.activeBrowsers.stream().anyMatch(d -> d.getServiceType().equals(serviceType));
            }
        }, 150));
    }

    /** This machine's address, the one the mDNS announcements carry (the build sets loopback). */
    public static InetAddress thisMachine() throws Exception {
        return InetAddress.getByName(System.getProperty("com.apple.dnssd.address", AudioSink.getLocalIpAddress()));
    }

    /** Runs the main looper until the call returns non-null or true, at most tenths times 100 ms. */
    public static <T> T await(Callable<T> condition, int tenths) throws Exception {
        T result = null;
        for (int i = 0; i < tenths; i++) {
            ShadowLooper.idleMainLooper();
            result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(100);
        }
        return result;
    }

    /** The discovered sink, once discovery has listed it. */
    public static AudioSink discovered(AudioSink template) throws Exception {
        AudioSink sink = await(() -> SinkManager.getAllSinks().contains(template) ? SinkManager.findSink(template) : null, 150);
        assertNotNull("not discovered: " + template.getId(), sink);
        return sink;
    }

    /** Connects or disconnects the sink through the stream-control broadcast, as the app's screens do. */
    public static void send(String action, AudioSink sink, SinkState expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_" + action).setPackage(app.getPackageName());
        intent.putExtra("BROADCAST_ACTION_EXTRA_SINK", sink.getSerializedSinkId());
        intent.putExtra("BROADCAST_ACTION_EXTRA_ALLOW_MICROPHONE", true);
        app.sendBroadcast(intent);
        assertEquals(expected, await(() -> sink.getState() == expected ? expected : null, 200));
    }

    /** True when the bytes hold a run of the made tone, i.e. captured audio arrived. */
    public static boolean holdsTone(byte[] bytes) {
        int run = 0;
        for (byte b : bytes) {
            run = b == TONE ? run + 1 : 0;
            if (run == 1024) {
                return true;
            }
        }
        return false;
    }
}
