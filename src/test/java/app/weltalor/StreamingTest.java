package app.weltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.weltalor.proxy.AudioProxy;
import app.weltalor.services.NotificationService;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StandInApp;
import app.weltalor.sinks.http.HttpSink;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The central job end to end, in one app instance as on a device: the foreground service with its
 * notification, a stream-control broadcast connecting the HTTP stream, microphone capture (the
 * default source) started by the connected sink, the PCM reaching clients as WAV and (through the
 * native encoder) as MP3, and a disconnect broadcast stopping capture. Needs libaudioproxy on
 * java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    @Test
    public void streamsMicrophoneToHttpClients() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // No source chosen yet: the microphone is used.
        assertEquals(1, recorder.RecorderSettings.getAudioSource());

        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Let the discoveries started by the network and screen broadcasts settle first: a restart
        // replaces the static sinks that are not connected.
        StandInApp.settle();
        HttpSink sink = (HttpSink) SinkManager.addSink(new HttpSink());
        send(app, "app.weltalor.BROADCAST_ACTION_RECONNECT", sink.getSerializedSinkId());
        for (int i = 0; i < 100 && sink.getState() != SinkState.CONNECTED; i++) Thread.sleep(50);
        assertEquals(SinkState.CONNECTED, sink.getState());
        assertTrue(StreamControlBroadcastReceiver.getQuickConnectSinks().contains(sink));

        int port = Integer.parseInt(sink.getBaseUrl().replaceAll("^http://[^:]+:(\\d+)/.*$", "$1"));
        try (Socket wav = open(port, "wav"); Socket mp3 = open(port, "mp3")) {
            for (int i = 0; i < 100 && AudioProxy.worker == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(AudioProxy.worker);

            byte[] wavHead = read(wav.getInputStream(), 20000);
            assertEquals("RIFF", new String(wavHead, 0, 4, StandardCharsets.US_ASCII));
            assertTrue(AudioProxy.connectedFlagFile.exists());
            byte[] mp3Head = read(mp3.getInputStream(), 2);
            // An MPEG audio frame starts with the 11-bit sync word.
            assertEquals(0xFF, mp3Head[0] & 0xFF);
            assertEquals(0xE0, mp3Head[1] & 0xE0);
            // A format it does not serve: the connection is closed, not left waiting.
            try (Socket refused = new Socket("127.0.0.1", port)) {
                refused.setSoTimeout(10000);
                refused.getOutputStream().write("GET /WeltaLor.ogg HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                assertEquals(-1, refused.getInputStream().read());
            }
            // A HEAD request gets the headers, then the connection ends.
            try (Socket head = new Socket("127.0.0.1", port)) {
                head.setSoTimeout(10000);
                head.getOutputStream().write("HEAD /WeltaLor.mp3 HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                assertTrue(new String(head.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).endsWith("\r\n\r\n"));
            }
        }

        send(app, "app.weltalor.BROADCAST_ACTION_DISCONNECT", sink.getSerializedSinkId());
        for (int i = 0; i < 100 && sink.getState() != SinkState.DISCONNECTED; i++) Thread.sleep(50);
        assertEquals(SinkState.DISCONNECTED, sink.getState());
        assertFalse(StreamControlBroadcastReceiver.getQuickConnectSinks().contains(sink));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 100 && AudioProxy.connectedFlagFile.exists(); i++) Thread.sleep(20);
        assertNull(AudioProxy.worker);
        assertFalse(AudioProxy.connectedFlagFile.exists());
    }

    private static void send(Application app, String action, String sinkId) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        intent.putExtra("BROADCAST_ACTION_EXTRA_SINK", sinkId);
        intent.putExtra("BROADCAST_ACTION_EXTRA_ALLOW_MICROPHONE", true);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Asks the HTTP stream for a format and reads the answer's headers. */
    public static Socket open(int port, String format) throws IOException {
        Socket client = new Socket("127.0.0.1", port);
        client.getOutputStream().write(("GET /WeltaLor." + format + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        InputStream in = client.getInputStream();
        StringBuilder headers = new StringBuilder();
        while (!headers.toString().endsWith("\r\n\r\n")) headers.append((char) in.read());
        assertTrue(headers.toString(), headers.toString().startsWith("HTTP/1.1 200 OK\r\nServer: WeltaLor/1.0\r\n"));
        return client;
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(data, n, length - n);
            if (r < 0) throw new IOException("stream ended after " + n + " bytes");
            n += r;
        }
        return data;
    }
}
