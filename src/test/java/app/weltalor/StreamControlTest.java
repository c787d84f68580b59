/*
 * Each test runs with a NotificationService that start builds after granting record and
 * notification permissions, binding NotificationListenerService and reporting an active Wi-Fi
 * network. The tests act the way the system would. send broadcasts an action carrying a sink's
 * serialized id. tap rebuilds the foreground notification's RemoteViews and clicks a button in
 * them. await polls a condition through StandInApp.await. title and shown read the same last
 * foreground notification that tap uses. Because stop tears down every sink and the capture worker
 * and clears the quick-connect preferences, each test starts with no stream running.
 */
package app.weltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.weltalor.activities.DummyActivity;
import app.weltalor.activities.RequestMediaProjectionPermissionActivity;
import app.weltalor.pro.R;
import app.weltalor.proxy.AudioProxy;
import app.weltalor.services.InitializeRSCRecorderIntentService;
import app.weltalor.services.NotificationListenerService;
import app.weltalor.services.NotificationService;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StandInApp;
import app.weltalor.sinks.airplay.AirPlaySession;
import app.weltalor.sinks.airplay.AirPlaySessionTest;
import app.weltalor.sinks.http.HttpSink;

import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import recorder.RecorderSettings;
import standin.airplay.RaopReceiver;

/**
 * The stream controls with the foreground service running: the notification's buttons, the
 * reconnect through DummyActivity, auto-disconnect, screen and network changes, and the audio
 * sources that need the user's consent or the root companion.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamControlTest {
    /**
     * Set in start from RuntimeEnvironment, and used by every helper for broadcasts, shadows and
     * inflating views.
     */
    private Application app;
    /**
     * Created once per test; title, shown and tap all read its last foreground notification.
     */
    private NotificationService service;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
        // Makes binding to NotificationListenerService.componentName return the listener service's
        // own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(NotificationListenerService.componentName,
                Robolectric.setupService(NotificationListenerService.class).onBind(new Intent("app.weltalor.services.BROADCAST_ACTION_BIND_NOTIFICATION_LISTENER_SERVICE")));
        network(true);
        service = Robolectric.buildService(NotificationService.class).create().get();
        // Let the discoveries started by the network and screen broadcasts settle.
        StandInApp.settle();
    }

    @After
    public void stop() throws Exception {
        // Waits for every sink to leave the connected, connecting and disconnecting states and for
        // AudioProxy.worker to be cleared, so no capture thread carries over into the next test.
        SinkManager.disconnectAllSinks();
        await(() -> !SinkManager.hasSinkInState(SinkState.CONNECTED) && !SinkManager.hasSinkInState(SinkState.CONNECTING)
                && !SinkManager.hasSinkInState(SinkState.DISCONNECTING) && AudioProxy.worker == null);
        // commit, not apply, so the cleared map is written before the next test's setup reads it.
        StreamControlBroadcastReceiver.quickConnectSinksPreferences.edit().clear().commit();
    }

    @Test
    public void notificationButtonsActThroughTheReceiver() throws Exception {
        // try-with-resources closes the receiver even when an await inside fails.
        try (RaopReceiver receiver = new RaopReceiver()) {
            AirPlaySession room = new AirPlaySession("A1B2C3D4E5F6@Room");
            room.setAddress(receiver.getAddress());
            room.setPort(receiver.getPort());
            AudioSink sink = SinkManager.addSink(room);
            // A stored level of 50 is what the receiver later logs as volume: -15.000000.
            sink.setVolume(50);
            // RECONNECT carrying this sink's id connects it through
            // StreamControlBroadcastReceiver, the same path a notification button takes.
            send("app.weltalor.BROADCAST_ACTION_RECONNECT", sink);
            await(() -> sink.getState() == SinkState.CONNECTED);
            // The stored level is sent on connect and again a second later, which clears a mute.
            await(() -> AirPlaySessionTest.received(receiver, "volume: -15.000000") == 2);
            tap(R.id.notification_mute);
            await(sink::isMuted);
            // The notification takes its muted look by itself; its next tap unmutes.
            await(() -> ((ImageView) shown().findViewById(R.id.notification_mute)).getImageAlpha() == 255);
            tap(R.id.notification_mute);
            await(() -> !sink.isMuted());
            tap(R.id.notification_volume_up);
            // Each volume tap moves the level by 5: 50 goes up to 55, then back down to 50.
            await(() -> sink.getVolume() == 55);
            tap(R.id.notification_volume_down);
            await(() -> sink.getVolume() == 50);
            tap(R.id.notification_flash);
            // On a connected sink, the flash button disconnects it.
            await(() -> sink.getState() == SinkState.DISCONNECTED);
            tap(R.id.notification_shutdown);
            // The shutdown button ends with this process being killed.
            await(() -> ShadowProcess.wasKilled(Process.myPid()));
        }
    }

    @Test
    public void notificationReconnectGoesThroughDummyActivity() throws Exception {
        // Code 3 is NATIVE among the RecordingSource codes listed in RecorderSettings.
        RecorderSettings.setAudioSource(3);
        AudioSink sink = SinkManager.addSink(new HttpSink());
        // Stores the sink in quickConnectSinksPreferences, which is what the flash tap below ends
        // up connecting.
        StreamControlBroadcastReceiver.quickConnectSinksPreferences.edit().putString(sink.getSerializedSinkId(), sink.getName()).commit();
        tap(R.id.notification_flash);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), started.getComponent().getClassName());
        // DummyActivity is already finishing after create; the connect it starts completes once
        // the main looper is idled.
        assertTrue(Robolectric.buildActivity(DummyActivity.class, started).create().get().isFinishing());
        ShadowLooper.idleMainLooper();
        await(() -> sink.getState() == SinkState.CONNECTED);
    }

    @Test
    public void autoDisconnectsAfterTheChosenIdleMinutes() throws Exception {
        RecorderSettings.setAudioSource(3);
        // option 1: two minutes
        WeltaLorApplication.preferences.edit().putInt("auto_disconnect_option", 1).commit();
        AudioSink sink = SinkManager.addSink(new HttpSink());
        send("app.weltalor.BROADCAST_ACTION_RECONNECT", sink);
        await(() -> sink.getState() == SinkState.CONNECTED);
        // After the connect, an auto-disconnector must exist.
        assertNotNull(SinkManager.autoDisconnector);
        // The checks run every minute on the real clock: move the start of the idle time back.
        idleSince(Duration.ofMinutes(1).plusSeconds(50));
        // At 1 min 50 s of idle time, below option 1's two minutes, a run of the check leaves the
        // sink connected.
        SinkManager.autoDisconnectTask.run();
        ShadowLooper.idleMainLooper();
        assertEquals(SinkState.CONNECTED, sink.getState());
        // At exactly two minutes the limit is reached, so the next run disconnects the sink.
        idleSince(Duration.ofMinutes(2));
        SinkManager.autoDisconnectTask.run();
        await(() -> sink.getState() == SinkState.DISCONNECTED);
        // The disconnect must also post a notification with id 40000.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(40000));
    }

    @Test
    public void screenOffAndNetworkLossChangeTheNotification() throws Exception {
        RecorderSettings.setAudioSource(3);
        AudioSink sink = SinkManager.addSink(new HttpSink());
        StreamControlBroadcastReceiver.quickConnectSinksPreferences.edit().putString(sink.getSerializedSinkId(), sink.getName()).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Called directly so the title reflects screen-on without waiting for a broadcast.
        service.updateForegroundNotification();
        assertEquals(app.getString(R.string.notification_music_active_title), title());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off switches the title to the default one. Losing the network then shows the
        // no-Wi-Fi title. Both screen-on and the network must return before the music-active title
        // comes back.
        await(() -> app.getString(R.string.notification_default_title).equals(title()));
        network(false);
        await(() -> app.getString(R.string.notification_no_wifi_title).equals(title()));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        network(true);
        await(() -> app.getString(R.string.notification_music_active_title).equals(title()));
    }

    /** Records silence; Robolectric's own minimum buffer size leaves out the channel count. */
    @Implements(AudioRecord.class)
    public static class StereoAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Gives a quarter second at two bytes per sample. For example, 44100 Hz stereo gives
            // 44100 / 4 * 2 * 2 = 44100 bytes.
            return sampleRate / 4 * 2 * channelCount;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // 0 is AudioRecord's success code, so startRecording proceeds.
            return 0;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            // Zeroes exactly the requested range and reports all of it read, so every read returns
            // a full buffer of silence.
            java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
            return size;
        }
    }

    @Test
    @Config(shadows = StereoAudioRecord.class)
    public void playbackIsCapturedAfterTheUsersConsent() throws Exception {
        RecorderSettings.setAudioSource(3);
        // Kept so the finally block can put the original audio service back for later tests.
        IAudioService audioService = ReflectionHelpers.getStaticField(AudioManager.class, "sService");
        // AudioManager reaches the audio service through its static sService. Replacing it answers
        // every audio-service call through fake.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", fake(IAudioService.class, new Binder()));
        Binder projection = new Binder();
        // attachInterface makes queryLocalInterface return the proxy, so the binder handed back in
        // the grant resolves to IMediaProjection in-process.
        projection.attachInterface(fake(IMediaProjection.class, projection), IMediaProjection.class.getName());
        // AudioProxy registers its receiver once per process, with the first test's Application.
        try {
            // When the receiver was registered with another Application, unregistering here throws
            // IllegalArgumentException, which is ignored.
            app.unregisterReceiver(AudioProxy.stateReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
        IntentFilter proxyFilter = new IntentFilter("app.weltalor.BROADCAST_ACTION_STATE_CHANGED");
        proxyFilter.addAction("app.weltalor.BROADCAST_ACTION_START_NATIVE_RECORDING");
        // Registers the receiver again on this test's Application for both actions, not exported,
        // so the app's own broadcasts reach it.
        app.registerReceiver(AudioProxy.stateReceiver, proxyFilter, Context.RECEIVER_NOT_EXPORTED);
        try {
            HttpSink sink = (HttpSink) SinkManager.addSink(new HttpSink());
            send("app.weltalor.BROADCAST_ACTION_RECONNECT", sink);
            await(() -> sink.getState() == SinkState.CONNECTED);
            // A connect with source 3 first asks for consent, so the next started activity must be
            // the permission activity.
            Intent request = shadowOf(app).getNextStartedActivity();
            assertEquals(RequestMediaProjectionPermissionActivity.class.getName(), request.getComponent().getClassName());
            Activity consent = Robolectric.buildActivity(RequestMediaProjectionPermissionActivity.class, request).create().get();
            ShadowActivity.IntentForResult prompt = shadowOf(consent).getNextStartedActivityForResult();
            assertEquals(114, prompt.requestCode);
            Intent grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
            // Delivers RESULT_OK with the projection binder as EXTRA_MEDIA_PROJECTION, as the
            // system prompt would on approval.
            shadowOf(consent).receiveResult(prompt.intent, Activity.RESULT_OK, grant);
            int port = Integer.parseInt(sink.getBaseUrl().replaceAll("^http://[^:]+:(\\d+)/.*$", "$1"));
            try (Socket client = StreamingTest.open(port, "wav")) {
                // The ten-second read timeout bounds the blocking readNBytes below.
                client.setSoTimeout(10000);
                await(() -> AudioProxy.worker != null);
                // A WAV stream opens with a RIFF header, so RIFF must appear within the first 4096
                // bytes read.
                assertTrue(new String(client.getInputStream().readNBytes(4096), StandardCharsets.US_ASCII).contains("RIFF"));
            }
        } finally {
            ReflectionHelpers.setStaticField(AudioManager.class, "sService", audioService);
        }
    }

    @Test
    public void companionSourceFallsBackWhenTheCompanionIsAbsent() throws Exception {
        RecorderSettings.setAudioSource(2);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        Intent started = shadowOf(app).getNextStartedService();
        // Skips other started services until the intent for InitializeRSCRecorderIntentService
        // turns up.
        while (started.getComponent() == null || !InitializeRSCRecorderIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Runs the intent service by hand on the intent the app started, on this thread.
        Robolectric.buildIntentService(InitializeRSCRecorderIntentService.class, started).create().get().onHandleIntent(started);
        // Without the companion, the service sets the source back to 3 and announces the change by
        // broadcast.
        assertEquals(3, RecorderSettings.getAudioSource());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "app.weltalor.BROADCAST_ACTION_AUDIO_SOURCE_CHANGED".equals(i.getAction())));
    }

    /** A system service this host lacks (audio, the granted projection): it agrees to every call. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Binder binder) {
        // Each interface method answers by its return type: asBinder gives the given binder,
        // boolean gives true, int gives 0, long gives 0, String gives the method's own name, and
        // anything else gives null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            return method.getName().equals("asBinder") ? binder : r == boolean.class ? true : r == int.class ? 0
                    : r == long.class ? 0L : r == String.class ? method.getName() : null;
        });
    }

    private static void idleSince(Duration idle) {
        // Moves the last-audio timestamp back by idle on the System.nanoTime clock, so the next
        // auto-disconnect check measures that much idle time.
        ReflectionHelpers.setStaticField(SinkManager.class, "LAST_AUDIO_DATA_TIMESTAMP", System.nanoTime() - idle.toNanos());
    }

    private void network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected Wi-Fi NetworkInfo, or null for no active network. The connectivity
        // broadcast and the looper idle then let receivers react to it.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private void send(String action, AudioSink sink) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        intent.putExtra("BROADCAST_ACTION_EXTRA_SINK", sink.getSerializedSinkId());
        // Every broadcast sent through this helper allows the microphone.
        intent.putExtra("BROADCAST_ACTION_EXTRA_ALLOW_MICROPHONE", true);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private String title() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // String.valueOf turns a missing title into the text null instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private View shown() {
        // Inflates the last foreground notification's RemoteViews into a new view tree, the layout
        // the system would show.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    /** Taps a button of the current notification as the system would. */
    private void tap(int id) {
        // Rebuilds the notification first, so the click hits buttons that reflect the current
        // state.
        service.updateForegroundNotification();
        assertTrue(shown().findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Fails the test when StandInApp.await returns false for the condition.
        assertTrue(StandInApp.await(condition::getAsBoolean, 50));
    }
}
