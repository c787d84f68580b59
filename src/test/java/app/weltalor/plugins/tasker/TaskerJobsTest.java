/*
 * Checks the plug-in entry points and their neighbours under Robolectric. The edit activities
 * return their settings bundle in the result intent, the fire receiver turns a saved bundle into a
 * package-scoped stream-control broadcast, and the condition query answers an ordered broadcast
 * with a result code. Further tests toggle the quick-settings tile between stopping and starting
 * the app, deliver track metadata from the notification listener to a sink registered under a fake
 * manager, and check that a refused licence blocks the main screen. Broadcasts are read back from
 * the shadow application, searching from the newest one.
 */
package app.weltalor.plugins.tasker;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.os.Bundle;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.Spinner;

import app.weltalor.activities.MainActivity;
import app.weltalor.pro.R;
import app.weltalor.receivers.LicenseCheckReceiver;
import app.weltalor.services.NotificationListenerService;
import app.weltalor.services.TileService;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Tasker plug-in, the quick-settings tile, track metadata and the licence check. */
@RunWith(RobolectricTestRunner.class)
public class TaskerJobsTest {
    /**
     * Extra key under which the plug-in host passes the saved settings bundle, both into the edit
     * activities and along with the fire and query broadcasts.
     */
    static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    /**
     * Action the main screen sends to ask for a licence check; licenceCheckRefuses counts it
     * before and after opening the screen.
     */
    static final String UPDATE_LICENCE = "app.weltalor.BROADCAST_ACTION_UPDATE_LICENSE_STATUS";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The last broadcast with this action (discovery threads send others meanwhile). */
    static Intent lastBroadcast(String action) {
        // Scans from the newest entry back, so a repeated action yields its latest intent; a
        // missing action fails the test, so calls that ignore the result still act as checks.
        List<Intent> sent = Shadows.shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("not sent: " + action);
    }

    @Test
    public void licenceCheckRefuses() {
        // Idling runs the start-up licence check; the cached result must be Boolean.FALSE exactly,
        // not null.
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, LicenseCheckReceiver.cachedResult);
        // the main screen then shows the dialog that only its buttons close, and asks again
        long asked = Shadows.shadowOf(app()).getBroadcastIntents().stream().filter(i -> UPDATE_LICENCE.equals(i.getAction())).count();
        // The count above is taken before the activity is built, so the +1 below isolates the one
        // request the new screen sends.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.license_invalid_title), Shadows.shadowOf(dialog).getTitle().toString());
        // Not cancelable, so neither a back press nor a touch outside closes it.
        assertFalse(Shadows.shadowOf(dialog).isCancelable());
        assertEquals(asked + 1, Shadows.shadowOf(app()).getBroadcastIntents().stream().filter(i -> UPDATE_LICENCE.equals(i.getAction())).count());
    }

    @Test
    public void actionEditAndFire() {
        // Saved settings with action 2: opening the editor with them must select that action and
        // hide the sink selection.
        Bundle saved = new Bundle();
        saved.putInt("app.weltalor.extra.TASKER_ACTION", 2);
        saved.putInt("app.weltalor.extra.TASKER_VOLUME", 30);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent().putExtra(BUNDLE, saved)).setup().get();
        assertEquals(2, ((Spinner) edit.findViewById(R.id.tasker_action)).getSelectedItemPosition());
        assertEquals(View.GONE, edit.findViewById(R.id.tasker_sink_selection).getVisibility());
        // finish() makes the activity set its result; the result must be RESULT_OK with the action
        // kept in the returned bundle.
        edit.finish();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
        Bundle result = Shadows.shadowOf(edit).getResultIntent().getBundleExtra(BUNDLE);
        assertEquals(2, result.getInt("app.weltalor.extra.TASKER_ACTION"));

        Bundle volume = new Bundle();
        volume.putInt("app.weltalor.extra.TASKER_ACTION", 3);
        volume.putString("app.weltalor.extra.TASKER_DEVICE", "x");
        volume.putInt("app.weltalor.extra.TASKER_VOLUME", 42);
        // The fire receiver is called directly; with action 3 and volume 42 it must send a
        // set-volume broadcast carrying 42 and limited to this package.
        new FireReceiver().onReceive(app(), new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, volume));
        Intent sent = lastBroadcast("app.weltalor.BROADCAST_ACTION_SET_VOLUME");
        assertEquals(42, sent.getIntExtra("BROADCAST_ACTION_EXTRA_VOLUME", 0));
        assertEquals(app().getPackageName(), sent.getPackage());
    }

    @Test
    public void conditionEditAndQuery() {
        EventActivity event = Robolectric.buildActivity(EventActivity.class, new Intent()).setup().get();
        // Checking the first row and finishing saves a condition whose boolean state is true.
        event.listView.setItemChecked(0, true);
        event.finish();
        Bundle condition = Shadows.shadowOf(event).getResultIntent().getBundleExtra(BUNDLE);
        assertTrue(condition.getBoolean("com.yourcompany.yourcondition.extra.BOOLEAN_STATE"));
        // A one-element array lets the anonymous receiver write the code; -1 remaining would show
        // it never ran.
        final int[] code = {-1};
        // The final receiver reads the result code left by the app's query receiver; the initial
        // code 0 is what it would see if nothing set a code.
        app().sendOrderedBroadcast(new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION").setPackage(app().getPackageName()).putExtra(BUNDLE, condition),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        code[0] = getResultCode();
                    }
                }, null, 0, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(17, code[0]); // no sink connected: "connected" is unsatisfied
    }

    @Test
    public void tileTogglesStreaming() throws Exception {
        TileService tile = Robolectric.buildService(TileService.class).create().get();
        // onStartListening reads the app's state into the tile.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState()); // the app's process runs
        tile.onClick();
        // Only checks that the kill broadcast was sent; lastBroadcast fails otherwise.
        lastBroadcast("app.weltalor.BROADCAST_ACTION_KILL");
        ShadowLooper.idleMainLooper();
        // the kill sequence leaves the shut-down marker and asks the tile to refresh
        for (int i = 0; i < 100 && tile.getQsTile().getState() != Tile.STATE_INACTIVE; i++) {
            // Polls for up to about 5 s (100 × 50 ms), idling the looper each time so the refresh
            // posted after the kill is handled.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The second click starts the app in the background, and the tile must turn active again
        // without another onStartListening.
        tile.onClick();
        lastBroadcast("app.weltalor.BROADCAST_ACTION_START_APP_IN_BACKGROUND");
        ShadowLooper.idleMainLooper();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState()); // refreshed without reopening the panel
        tile.onStopListening();
    }

    /**
     * Manager whose connect, disconnect, discovery and audio methods do nothing, so only its
     * inherited sink list matters here.
     */
    public static class FakeManager extends SinkManagerBase {
        public void connectSink(AudioSink sink) {}
        public void disconnectSink(AudioSink sink, boolean stopMedia) {}
        public void discoverSinks() {}
        public void sendAudio(byte[] data, int offset, boolean writeDirectly, boolean streaming) {}
    }

    /**
     * Records the last metadata and artwork it is given in volatile fields, because they arrive on
     * another thread while the test polls them.
     */
    public static class FakeSink extends AudioSink {
        public static final String SINK_PREFIX = "FAKE";
        volatile String meta;
        volatile byte[] artwork;
        public FakeSink() { super("fake1"); }
        public Class<? extends SinkManagerBase> getSinkManagerClass() { return FakeManager.class; }
        public String getSinkPrefix() { return SINK_PREFIX; }
        public void sendMuteCommand(boolean muteState) {}
        public void sendVolumeCommand(int volume) {}
        public void setArtwork(byte[] data) { artwork = data; }
        /**
         * Joins the three values with "|" in argument order, so the check shows which value went
         * to which parameter.
         */
        public void setMeta(String a, String b, String c) { meta = a + "|" + b + "|" + c; }
        public boolean supportsIndividualDelay() { return false; }
        public boolean supportsMuting() { return false; }
        public boolean supportsVolumeControl() { return false; }
    }

    @Test
    public void metadataReachesConnectedSink() throws Exception {
        recorder.RecorderSettings.setAudioSource(3);
        FakeManager manager = new FakeManager();
        FakeSink sink = new FakeSink();
        sink.setSupportsMetaData(true);
        sink.setSupportsArtwork(true);
        // The state field is set by reflection, so the sink counts as connected without going
        // through any connect path.
        java.lang.reflect.Field state = AudioSink.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(sink, SinkState.CONNECTED);
        // The sink joins the fake manager's list, and the manager is registered under FakeSink's
        // class; the registration is removed again at the end.
        manager.sinks.add(sink);
        SinkManager.managers.put(FakeSink.class, manager);

        NotificationListenerService listener = Robolectric.buildService(NotificationListenerService.class).create().get();
        assertNotNull(listener.onBind(new Intent("app.weltalor.services.BROADCAST_ACTION_BIND_NOTIFICATION_LISTENER_SERVICE")));
        // The metadata callback is called directly with title, artist, album and a 4×4 bitmap as
        // album art.
        listener.metadataCallback.onMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Title").putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888))
                .build());
        // The update broadcast names a file in the cache directory that holds the art; it is read
        // now, before delivery deletes it, so its bytes can be compared with what the sink gets.
        File artworkFile = new File(app().getCacheDir(), lastBroadcast("app.weltalor.services.BROADCAST_ACTION_UPDATE_META_DATA").getStringExtra("app.weltalor.metadata.ALBUM_ART_TEMP_FILE"));
        byte[] png = Files.readAllBytes(artworkFile.toPath());
        // Idles the looper, advances 300 ms of looper time for delayed delivery, then polls up to
        // about 5 s until both values have arrived.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 100 && (sink.meta == null || sink.artwork == null); i++) Thread.sleep(50);
        assertEquals("Title|Artist|Album", sink.meta); // setMeta(title, artist, album), as the sinks declare it
        assertArrayEquals(png, sink.artwork);
        assertFalse(artworkFile.exists());
        SinkManager.managers.remove(FakeSink.class);
    }
}
