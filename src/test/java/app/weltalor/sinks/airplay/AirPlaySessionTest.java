/*
 * Each test starts a local receiver, makes or finds an AirPlaySession pointed at its address and
 * port, and then acts only through broadcasts, the sinks page's dialogs or the receiver's own
 * remote requests. Checks read what the receiver recorded: received counts matching SET_PARAMETER
 * bodies, and find looks up other requests by method. Connections run on the app's threads, so
 * every check goes through waitUntil, which idles the main looper for up to 15 s and fails on
 * timeout. try-with-resources closes the receiver after each test, and the sink is disconnected
 * before that.
 */
package app.weltalor.sinks.airplay;

import static app.weltalor.fragments2.SinksPageTest.click;
import static app.weltalor.fragments2.SinksPageTest.latest;
import static app.weltalor.fragments2.SinksPageTest.sinksPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import app.weltalor.connection.MdnsDeviceBrowserTest;
import app.weltalor.connection.MdnsDiscovery;
import app.weltalor.connection.SinkEventReceiver;
import app.weltalor.fragments2.SinksFragment;
import app.weltalor.pro.R;
import app.weltalor.services.NotificationListenerService;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StandInApp;
import com.afollestad.materialdialogs.MaterialDialog;
import recorder.RecorderSettings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.airplay.RaopReceiver;

/**
 * The AirPlay sink through the app's own paths, against the stand-in RAOP receiver on loopback
 * (encryption off): volume, mute and track broadcasts reach a sink the stream-control broadcast
 * connected, its DACP remote changes the app's volume, and the sinks page adds a receiver by hand
 * and asks again after a wrong password, and takes the PIN of a receiver that needs pairing.
 * AirPlayStreamingTest streams captured audio to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlaySessionTest {

    /** Android ships "RSA/NONE/OAEPWithSHA1AndMGF1Padding" through BouncyCastle; the host JDK lacks it. */
    @BeforeClass
    public static void addProvider() {
        // Added once per JVM; the null check keeps the provider from being added a second time
        // when several classes run.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** Playback capture (it waits for the user's consent here) and the notification listener the app binds for tracks. */
    @Before
    public void start() {
        RecorderSettings.setAudioSource(3);
        // The listener's binder is registered for its component name, so when the app binds that
        // listener it gets this service.
        IBinder listener = Robolectric.setupService(NotificationListenerService.class)
                .onBind(new Intent("app.weltalor.services.BROADCAST_ACTION_BIND_NOTIFICATION_LISTENER_SERVICE"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(NotificationListenerService.componentName, listener);
    }

    @Test
    public void volumeMuteAndTrackReachTheReceiverAndItsRemoteSetsTheVolume() throws Exception {
        // Wi-Fi starts the discoveries and with them the mDNS responder the DACP server is announced on.
        MdnsDeviceBrowserTest.connectWifi();
        // Waits until every mDNS discoverer among those registered is actively browsing;
        // discoverers of other kinds are skipped.
        waitUntil(() -> SinkEventReceiver.discoverers.values().stream()
                .allMatch(d -> !(d instanceof MdnsDiscovery) || MdnsDiscovery.activeBrowsers.contains(d)));
        try (RaopReceiver receiver = new RaopReceiver()) {
            // The text after "@" becomes the sink's name, here "Volume".
            AirPlaySession sink = receiverSink(receiver, "B1B2B3B4B5B6@Volume");
            sink.setSupportsMetaData(true);
            send("app.weltalor.BROADCAST_ACTION_RECONNECT", sink);
            // The stored level is sent on connect and again a second later.
            waitUntil(() -> received(receiver, "volume: -15.000000") == 2);

            Intent volume = new Intent("app.weltalor.BROADCAST_ACTION_SET_VOLUME").putExtra("BROADCAST_ACTION_EXTRA_VOLUME", 80);
            send(volume, sink);
            // Volume 80 must reach the receiver as -6 dB, exactly once.
            waitUntil(() -> received(receiver, "volume: -6.000000") == 1);
            send("app.weltalor.BROADCAST_ACTION_MUTE", sink);
            // Mute is sent as -144 dB rather than as a low level.
            waitUntil(() -> received(receiver, "volume: -144.000000") == 1);
            Intent track = new Intent("app.weltalor.services.BROADCAST_ACTION_UPDATE_META_DATA")
                    .putExtra(MediaMetadata.METADATA_KEY_TITLE, "Night Song")
                    .putExtra(MediaMetadata.METADATA_KEY_ARTIST, "The Band")
                    .putExtra(MediaMetadata.METADATA_KEY_ALBUM, "Evening");
            send(track, sink);
            idleMainLooper(300, TimeUnit.MILLISECONDS);
            // DMAP form: a four-letter tag, a four-byte big-endian length, then the text.
            // "\0\0\0\n" is 10 for "Night Song", "\0\0\0\7" is 7 for "Evening" and octal
            // "\0\0\0\10" is 8 for "The Band".
            waitUntil(() -> received(receiver, "minm\0\0\0\nNight Songasal\0\0\0\7Eveningasar\0\0\0\10The Band") == 1);

            // The receiver's volumeup remote request must raise the sink from 80 to 85 and unmute
            // it; 85 then goes out as -4.5 dB, 1.5 dB above the -6 sent for 80.
            assertEquals(204, receiver.sendDacp("volumeup"));
            assertEquals(85, sink.getVolume());
            assertFalse(sink.isMuted());
            waitUntil(() -> received(receiver, "volume: -4.500000") == 1);
            // A command holding an "i" is still known under a Turkish default locale.
            DacpHttpServer dacp = new DacpHttpServer();
            // The default locale becomes Turkish only around the request and is restored in
            // finally, so later code in the JVM keeps the usual locale.
            Locale locale = Locale.getDefault();
            Locale.setDefault(new Locale("tr"));
            try {
                HttpURLConnection next = (HttpURLConnection) new URL("http://127.0.0.1:" + dacp.getListeningPort() + "/ctrl-int/1/nextitem").openConnection();
                // The request carries the sink's Active-Remote value, and nextitem must be
                // answered with 204 No Content.
                next.setRequestProperty("Active-Remote", String.valueOf(sink.getActiveRemote()));
                assertEquals(204, next.getResponseCode());
            } finally {
                Locale.setDefault(locale);
                dacp.stop();
            }
            AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
            // The command must show up as a dispatched media-next key event.
            assertTrue(shadowOf(audio).getDispatchedMediaKeyEvents().stream().anyMatch(e -> e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT));

            send("app.weltalor.BROADCAST_ACTION_DISCONNECT", sink);
            waitUntil(() -> sink.getState() == SinkState.DISCONNECTED);
        }
    }

    @Test
    public void addedProtectedReceiverAsksAgainAfterAWrongPassword() throws Exception {
        SinksFragment page = sinksPage();
        try (RaopReceiver receiver = new RaopReceiver()) {
            receiver.password = "secret";
            page.showAddReceiverDialog(null);
            MaterialDialog add = latest();
            ((EditText) add.findViewById(R.id.name)).setText("Den~Study");
            ((EditText) add.findViewById(R.id.address)).setText("127.0.0.1");
            ((EditText) add.findViewById(R.id.port)).setText(String.valueOf(receiver.getPort()));
            ((CheckBox) add.findViewById(R.id.isProtected)).setChecked(true);
            // Confirming with the protected box checked adds a virtual sink whose name contains
            // "~", the character that also separates the fields of the stored entry.
            click(add, DialogInterface.BUTTON_POSITIVE);
            assertTrue(named("Den~Study").isVirtual());
            // the stored entry reads back with the "~" in the name
            assertTrue(SinkManager.loadVirtualSinks().stream().anyMatch(v -> v.getName().equals("Den~Study")));

            // Clicking the protected sink opens a password prompt; the wrong password must leave
            // it in ERROR with the wrong-password flag, show a toast naming the sink, and bring no
            // RECORD request to the receiver.
            page.onSinkClicked(named("Den~Study"));
            MaterialDialog prompt = latest();
            prompt.getInputEditText().setText("wrong");
            click(prompt, DialogInterface.BUTTON_POSITIVE);
            waitUntil(() -> named("Den~Study").getState() == SinkState.ERROR && named("Den~Study").isPasswordWrong());
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(page.f().getString(R.string.toast_sink_wrong_password, "Den~Study"), ShadowToast.getTextOfLatestToast());
            assertNull(receiver.find("RECORD"));

            MaterialDialog again = latest();
            // A new prompt must open after the failure, not the dialog already answered.
            assertNotSame(prompt, again);
            again.getInputEditText().setText("secret");
            click(again, DialogInterface.BUTTON_POSITIVE);
            // With the right password the sink connects and the receiver sees RECORD; the second
            // click then disconnects it.
            waitUntil(() -> named("Den~Study").getState() == SinkState.CONNECTED);
            assertNotNull(receiver.find("RECORD"));
            page.onSinkClicked(named("Den~Study"));
            waitUntil(() -> named("Den~Study").getState() == SinkState.DISCONNECTED);
        }
    }

    @Test
    public void pairingReceiverTakesThePinOnTheSinksPageThenVerifies() throws Exception {
        SinksFragment page = sinksPage();
        try (RaopReceiver receiver = new RaopReceiver()) {
            // The receiver demands pairing with PIN 4321.
            receiver.requirePairing = true;
            receiver.pin = "4321";
            AirPlaySession sink = receiverSink(receiver, "F1F2F3F4F5F6@Paired");
            // As discovery sets it from the TXT record of an Apple TV.
            sink.setRequiresPairing(true);
            page.onSinkClicked(sink);
            // Waits until a POST reaches the receiver, so the connection attempt is under way
            // before the PIN dialog is taken.
            waitUntil(() -> receiver.find("POST") != null);
            MaterialDialog pin = latest();
            pin.getInputEditText().setText("4321");
            click(pin, DialogInterface.BUTTON_POSITIVE);
            waitUntil(() -> sink.getState() == SinkState.CONNECTED);
            // Pairing left the app's public key at the receiver, and exactly one connection was
            // verified.
            assertNotNull(receiver.pairedPublicKey);
            assertEquals(1, receiver.verifiedConnections);
            page.onSinkClicked(sink);
            waitUntil(() -> sink.getState() == SinkState.DISCONNECTED);
        }
    }

    /**
     * Registers the sink through SinkManager and uses the object addSink returns; the name is the
     * text after "@", and the address and port come from the receiver.
     */
    static AirPlaySession receiverSink(RaopReceiver receiver, String id) {
        AirPlaySession sink = (AirPlaySession) SinkManager.addSink(new AirPlaySession(id));
        sink.setName(id.substring(id.indexOf('@') + 1));
        sink.setAddress(receiver.getAddress());
        sink.setPort(receiver.getPort());
        return sink;
    }

    /**
     * Searches the live sink list on each call, so a waiting condition sees the sink's current
     * state; fails when no sink has the name.
     */
    private static AirPlaySession named(String name) {
        for (AudioSink sink : SinkManager.getAllSinks()) {
            if (name.equals(sink.getName())) return (AirPlaySession) sink;
        }
        throw new AssertionError("no sink " + name);
    }

    static void send(String action, AudioSink sink) {
        send(new Intent(action), sink);
    }

    /**
     * Limits the broadcast to this package, adds the sink's serialized id and allows the
     * microphone, then idles the looper so the app's receiver handles it before returning.
     */
    static void send(Intent intent, AudioSink sink) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setPackage(app.getPackageName()).putExtra("BROADCAST_ACTION_EXTRA_SINK", sink.getSerializedSinkId())
                .putExtra("BROADCAST_ACTION_EXTRA_ALLOW_MICROPHONE", true));
        idleMainLooper();
    }

    /** Runs the main looper while waiting, at most 15 s. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 150 tries, 100 ms apart; a condition that never becomes true fails the test.
        assertTrue(StandInApp.await(condition, 150));
    }

    /** How many SET_PARAMETER bodies held the text. */
    public static int received(RaopReceiver receiver, String text) {
        int n = 0;
        // Counted under the lock of the request list, since other threads may add to it while the
        // test reads.
        synchronized (receiver.requests) {
            for (RaopReceiver.Request r : receiver.requests) {
                if (r.method.equals("SET_PARAMETER") && r.bodyText().contains(text)) n++;
            }
        }
        return n;
    }
}
