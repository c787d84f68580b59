package app.weltalor.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;

import app.weltalor.StreamingTest;
import app.weltalor.WeltaLorApplication;
import app.weltalor.proxy.AudioProxy;
import app.weltalor.services.InitializeRSCRecorderIntentService;
import app.weltalor.services.NotificationService;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StandInApp;
import app.weltalor.sinks.http.HttpSink;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import recorder.RecorderSettings;

/**
 * System mode (audio source 2) with the root companion installed: the test plays the companion's
 * part, a binder taking initiate(Uri) and the capture permission it grants. The app initiates it
 * with the resampler's content URI and records the remote submix for a connected HTTP client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeltaLorApplication.class)
public class CompanionCaptureTest {
    /**
     * Written by the binder callback and read by the test thread; volatile makes the write visible
     * across threads.
     */
    private volatile Uri initiated;
    /**
     * Stays -1 until the app creates an AudioRecord, so the final check also proves that recording
     * started.
     */
    private volatile int recordedSource = -1;

    @Test
    public void companionIsInitiatedAndItsSourceReachesASink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.CAPTURE_AUDIO_OUTPUT", "android.permission.POST_NOTIFICATIONS");
        // Accepts any transaction code and decodes it as a generated AIDL stub would: the
        // interface token, then a nullable Uri.
        Binder companion = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("app.weltalor.amrscservice.IAMRSCService");
                // A nullable parcelable is sent as an int flag and then the object; a zero flag
                // leaves the field null and fails the check below.
                initiated = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                // The calling proxy reads this exception header first, so a reply without it would
                // be taken as malformed.
                reply.writeNoException();
                return true;
            }
        };
        // Binding to the companion's action in its package now resolves to the binder above
        // instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("app.weltalor.amrscservice.IAMRSCService").setPackage("app.weltalor.amrscservice"),
                new ComponentName("app.weltalor.amrscservice", "app.weltalor.amrscservice.AMRSCService"), companion);
        ShadowAudioRecord.setSourceProvider(record -> {
            recordedSource = record.getAudioSource();
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Writes i % 64 + 1, so every byte is in 1..64 and never zero: i = 0 gives 1,
                    // i = 63 gives 64, i = 64 gives 1 again. The sound check below depends on
                    // this.
                    for (int i = offset; i < offset + size; i++) data[i] = (byte) (i % 64 + 1);
                    return size;
                }
            };
        });
        // Set before the service is created, so the service starts in system mode.
        RecorderSettings.setAudioSource(2);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Robolectric.buildService(NotificationService.class).create();
        // Let the discoveries started by the network and screen broadcasts settle (a restart
        // replaces the static sinks that are not connected).
        StandInApp.settle();
        assertNotNull(initiated);
        // The canonical path begins with "/", so it joins the authority's "/root" prefix without
        // another separator.
        assertEquals("content://app.weltalor.pro/root" + new java.io.File(app.getApplicationInfo().nativeLibraryDir, "libresample.so").getCanonicalPath(), initiated.toString());
        // The delayed start check keeps system mode.
        Intent check = new Intent(app, InitializeRSCRecorderIntentService.class);
        // Calls onHandleIntent directly, so the check finishes on the test thread before the
        // assertion runs.
        Robolectric.buildIntentService(InitializeRSCRecorderIntentService.class, check).create().get().onHandleIntent(check);
        assertEquals(2, RecorderSettings.getAudioSource());

        HttpSink sink = (HttpSink) SinkManager.addSink(new HttpSink());
        StandInApp.send("RECONNECT", sink, SinkState.CONNECTED);
        int port = Integer.parseInt(sink.getBaseUrl().replaceAll("^http://[^:]+:(\\d+)/.*$", "$1"));
        try (Socket client = StreamingTest.open(port, "wav")) {
            // Turns a stalled stream into a failure instead of a hang.
            client.setSoTimeout(10000);
            StandInApp.await(() -> AudioProxy.worker, 20);
            // Blocks until 4096 bytes arrive; it returns fewer only if the stream ends first.
            byte[] wav = client.getInputStream().readNBytes(4096);
            assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
            boolean sound = false;
            // Skips the 44-byte canonical WAV header, so only sample bytes count.
            for (int i = 44; i < wav.length; i++) sound |= wav[i] != 0;
            assertTrue(sound);
        }
        assertEquals(MediaRecorder.AudioSource.REMOTE_SUBMIX, recordedSource);
        SinkManager.disconnectAllSinks();
        // Waits until the sink reports DISCONNECTED after the sinks are disconnected.
        StandInApp.await(() -> sink.getState() == SinkState.DISCONNECTED, 50);
    }
}
