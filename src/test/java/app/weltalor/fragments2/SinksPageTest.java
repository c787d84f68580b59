/*
 * Drives the main screen's sinks page under Robolectric. Each test taps list rows, option buttons,
 * menu items, the floating button or the notice snackbars, then answers the MaterialDialog that
 * opens by pressing one of its buttons. Results are checked through the broadcasts the shadow
 * application recorded, the app's preferences and SinkManager's sink list. Sinks a test needs are
 * made by filling the add-receiver dialog, so they become virtual sinks stored in preferences.
 * Connects and disconnects go on in the background, so the after-step waits for every sink to
 * settle before the next test. The static helpers sinksPage, latest and click are shared with
 * other test classes.
 */
package app.weltalor.fragments2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.weltalor.WeltaLorApplication;
import app.weltalor.activities.MainActivity;
import app.weltalor.pro.R;
import app.weltalor.services.NotificationListenerService;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.airplay.AirPlaySession;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import recorder.RecorderSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SinksPageTest {
    /**
     * Set again by start before every test; list is the activity's android.R.id.list view, whose
     * adapter holds AudioSink items.
     */
    private MainActivity activity;
    private SinksFragment page;
    private ListView list;

    @Before
    public void start() {
        // sinksPage builds and sets up a new MainActivity, so each test works on a fresh activity
        // and page.
        page = sinksPage();
        activity = (MainActivity) page.f();
        list = activity.findViewById(android.R.id.list);
    }

    /** The main screen's sinks page, opened with the microphone and notifications allowed. */
    public static SinksFragment sinksPage() {
        // Granted before the activity is built, so the activity starts with both; the test that
        // needs the microphone missing denies it again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main thread, so pending fragment work is done before the
        // added fragments are searched.
        idleMainLooper();
        // The first SinksFragment among the added fragments is returned; if there is none, the
        // test fails with an AssertionError.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().added) {
            if (f instanceof SinksFragment) return (SinksFragment) f;
        }
        throw new AssertionError("no sinks page");
    }

    /** A tap's connect or disconnect runs on in the background: the next test starts with all off. */
    @After
    public void stop() throws InterruptedException {
        // Lets posted work finish, and the 200 ms sleep gives a background connect or disconnect
        // started by a tap time to begin before everything is disconnected.
        idleMainLooper();
        Thread.sleep(200);
        SinkManager.disconnectAllSinks();
        // Polls every 50 ms, at most 100 times (about 5 s), while any sink is connecting,
        // connected or disconnecting; after that it gives up without failing.
        for (int i = 0; i < 100 && (SinkManager.hasSinkInState(SinkState.CONNECTED) || SinkManager.hasSinkInState(SinkState.CONNECTING)
                || SinkManager.hasSinkInState(SinkState.DISCONNECTING)); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void listShowsTheSinksByName() {
        // The test adds no sinks itself, so the page must already list at least one; otherwise the
        // loop below would check nothing.
        assertTrue(list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AudioSink sink = (AudioSink) list.getAdapter().getItem(i);
            // row builds each row view fresh from the adapter, so the text checked is the name
            // that getView binds for that item.
            assertEquals(sink.getName(), ((TextView) row(i).findViewById(R.id.sink_name)).getText().toString());
        }
    }

    @Test
    public void tapAsksToAcceptTheMicThenReconnects() {
        // With this recording source the tap shows a confirmation dialog first; accepting it
        // stores hasConfirmedMicActive, and only then is the reconnect broadcast sent.
        RecorderSettings.setAudioSource(1);
        // Row 0 is whichever sink the adapter lists first; the test does not depend on which sink
        // that is.
        row(0).performClick();
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(WeltaLorApplication.preferences.getBoolean("hasConfirmedMicActive", false));
        assertTrue(sent("app.weltalor.BROADCAST_ACTION_RECONNECT"));
    }

    @Test
    public void tapWithoutTheMicAsksForItAndConnectsOnceGranted() {
        RecorderSettings.setAudioSource(3);
        // With the microphone denied, the tap requests the permission instead of connecting: the
        // request code, the single RECORD_AUDIO entry and the absence of a reconnect are checked.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        row(0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO"}, request.requestedPermissions);
        assertFalse(sent("app.weltalor.BROADCAST_ACTION_RECONNECT"));
        // The grant goes to the shadow first, then the activity's result callback is called by
        // hand with grant result 0 (PackageManager.PERMISSION_GRANTED); only after that may the
        // reconnect appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        activity.onRequestPermissionsResult(112, request.requestedPermissions, new int[] {0});
        assertTrue(sent("app.weltalor.BROADCAST_ACTION_RECONNECT"));
    }

    @Test
    public void optionsRenameBlacklistAndClearTheBlacklist() {
        // The options button on the added row opens a dialog with the name in its input: the
        // positive button renames the sink and the negative button blacklists it.
        AirPlaySession sink = addReceiver("Room", "127.0.0.1");
        row(indexOf("Room")).findViewById(R.id.sink_options).performClick();
        MaterialDialog dialog = latest();
        dialog.getInputEditText().setText("Kitchen");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kitchen", sink.getName());
        // The row is looked up again under its new name, since indexOf rebuilds the list and
        // matches on names.
        row(indexOf("Kitchen")).findViewById(R.id.sink_options).performClick();
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        // Blacklisting stores the sink's serialized id in the blacklist preferences and drops that
        // same object from the sink list.
        assertTrue(SinkManager.blacklistPrefs.contains(sink.getSerializedSinkId()));
        assertFalse(SinkManager.getAllSinks().contains(sink));
        // The clear-blacklist item goes through page.A, which must return true and leave no
        // blacklist entries.
        assertTrue(page.A(new RoboMenuItem(R.id.action_clear_blacklist)));
        assertTrue(SinkManager.blacklistPrefs.getAll().isEmpty());
    }

    @Test
    public void optionsRemoveAVirtualSink() {
        AirPlaySession sink = addReceiver("Room", "127.0.0.1");
        row(indexOf("Room")).findViewById(R.id.sink_options).performClick();
        // The neutral button of the same options dialog removes a virtual sink: both its stored
        // entry and its place in the sink list must go.
        click(latest(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(SinkManager.virtualDevicesPrefs.contains(sink.getSerializedSinkId()));
        assertFalse(SinkManager.getAllSinks().contains(sink));
    }

    @Test
    public void refreshRescansForFourSeconds() {
        assertTrue(page.A(new RoboMenuItem(R.id.action_refresh)));
        // Refresh must show the swipe spinner and send the discovery-restart broadcast.
        assertTrue(page.listRefreshLayout.isRefreshing());
        assertTrue(sent("app.weltalor.BROADCAST_ACTION_RESTART_DISCOVERY"));
        // Advancing the main looper 5 s runs the delayed stop that the test name puts at four
        // seconds, so the spinner is off afterwards.
        idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(page.listRefreshLayout.isRefreshing());
    }

    @Test
    public void addReceiverRefusesABadAddressAndStoresAVirtualSink() {
        assertTrue(page.A(new RoboMenuItem(R.id.action_airplay_add)));
        MaterialDialog dialog = latest();
        type(dialog, R.id.name, "Room");
        type(dialog, R.id.port, "7000");
        // With a name and port filled in but only three address parts, the positive button must
        // stay disabled; a full address enables it again.
        type(dialog, R.id.address, "10.0.0");
        assertFalse(dialog.positiveButton.isEnabled());
        type(dialog, R.id.address, "127.0.0.1");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        page.updateSinkList();
        AudioSink sink = (AudioSink) list.getAdapter().getItem(indexOf("Room"));
        assertTrue(sink.isVirtual());
        // The stored value is the name, port and address joined by "~" in that order, with more
        // after the last "~"; only that prefix is checked.
        assertTrue(SinkManager.virtualDevicesPrefs.getString(sink.getSerializedSinkId(), "").startsWith("Room~7000~127.0.0.1~"));
    }

    @Test
    public void fabReconnectsWhenIdleAndDisconnectsWhenConnecting() {
        View fab = activity.findViewById(R.id.fab);
        // No reconnect may exist yet, because sent matches any broadcast recorded so far.
        assertFalse(sent("app.weltalor.BROADCAST_ACTION_RECONNECT"));
        fab.performClick();
        assertTrue(sent("app.weltalor.BROADCAST_ACTION_RECONNECT"));
        // Putting one sink in CONNECTING changes what the same button does: it now sends a
        // disconnect instead of a reconnect.
        addReceiver("Room", "127.0.0.1").setState(SinkState.CONNECTING);
        assertFalse(sent("app.weltalor.BROADCAST_ACTION_DISCONNECT"));
        fab.performClick();
        assertTrue(sent("app.weltalor.BROADCAST_ACTION_DISCONNECT"));
    }

    @Test
    public void connectingDialogCancelDisconnectsAndErrorShowsItsDialog() {
        AirPlaySession sink = addReceiver("Room", "127.0.0.1");
        sink.setState(SinkState.CONNECTING);
        // updateSinkDialogs is called by hand after the state change, so the page shows the dialog
        // for the new state.
        page.updateSinkDialogs();
        MaterialDialog connecting = latest();
        assertTrue(connecting.isShowing());
        assertFalse(sent("app.weltalor.BROADCAST_ACTION_DISCONNECT"));
        // Cancelling the connecting dialog must send the disconnect; the looper is idled first so
        // the cancel callback runs.
        connecting.cancel();
        idleMainLooper();
        assertTrue(sent("app.weltalor.BROADCAST_ACTION_DISCONNECT"));
        AirPlaySession failed = addReceiver("Hall", "127.0.0.1");
        // CONNECTING then ERROR, the order a failed connect goes through.
        failed.setState(SinkState.CONNECTING);
        failed.setState(SinkState.ERROR);
        page.updateSinkDialogs();
        // The page keeps its dialogs in sinkDialogs under the sink's toString, so the error dialog
        // is fetched from there rather than as the latest dialog.
        MaterialDialog error = (MaterialDialog) page.sinkDialogs.get(failed.toString());
        assertEquals(activity.getText(R.string.dialog_sink_state_error_title).toString(), error.builder.title.toString());
        assertTrue(error.isShowing());
    }

    @Test
    public void batteryNoticeActionOpensItsDialog() {
        // The battery notice is built by hand and its action view clicked directly.
        page.updateBatterySnackbar();
        ((Snackbar.SnackbarLayout) page.batterySnackbar.view).actionView.performClick();
        assertEquals(activity.getText(R.string.dialog_battery_title).toString(), latest().builder.title.toString());
        // Read with a default of true, a false result shows the flag was stored as false.
        assertFalse(WeltaLorApplication.preferences.getBoolean("hideBatteryOptimizations", true));
    }

    @Test
    public void listenerNoticeAsksToOpenTheListenerSettings() {
        // The listener notice needs the notification listener bound and a connected sink that
        // supports metadata; the shadow application hands out a real service binder for the
        // listener's component.
        RecorderSettings.setAudioSource(2);
        android.os.IBinder listener = Robolectric.setupService(NotificationListenerService.class)
                .onBind(new android.content.Intent("app.weltalor.services.BROADCAST_ACTION_BIND_NOTIFICATION_LISTENER_SERVICE"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(NotificationListenerService.componentName, listener);
        AirPlaySession sink = addReceiver("Room", "127.0.0.1");
        sink.setSupportsMetaData(true);
        sink.setState(SinkState.CONNECTED);
        page.updateListenerSnackbar();
        ((Snackbar.SnackbarLayout) page.listenerSnackbar.view).actionView.performClick();
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog must start the system's notification-listener settings screen.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // Set back to disconnected so the after-step does not wait on a sink left connected.
        sink.setState(SinkState.DISCONNECTED);
        idleMainLooper();
    }

    @Test
    public void rateItemHiddenWhileTheLicenceRefuses() {
        // Every other condition holds: launches, days since install, events and a quick-connect sink.
        rating.SessionState.getInstance(activity).eventThreshold = 0;
        // The rating library's launch count, install date (1 ms after the epoch, so long ago) and
        // event count are written to its own preference file, meeting the conditions listed above.
        activity.getSharedPreferences("android_rate_pref_file", 0).edit().putInt("android_rate_launch_times", 10)
                .putLong("android_rate_install_date", 1L).putInt("android_rate_event_times", 1).commit();
        AudioSink sink = (AudioSink) list.getAdapter().getItem(0);
        // Storing the first listed sink as a quick-connect sink supplies the last of those
        // conditions.
        app.weltalor.StreamControlBroadcastReceiver.quickConnectSinksPreferences.edit().putString(sink.getSerializedSinkId(), sink.getName()).commit();
        RoboMenu menu = new RoboMenu(activity);
        // The menu is filled through page.v; with the licence result not TRUE and the build not
        // debuggable, the rate item must stay hidden.
        page.v(menu, activity.getMenuInflater());
        assertNotEquals(Boolean.TRUE, app.weltalor.receivers.LicenseCheckReceiver.cachedResult);
        assertFalse(WeltaLorApplication.debuggable);
        assertFalse(menu.findItem(R.id.action_rate).isVisible());
    }

    /**
     * Fills the add-receiver dialog with port 7000 and confirms it, then rebuilds the list and
     * returns the new sink by name; if the name already exists, the first match is returned.
     */
    private AirPlaySession addReceiver(String name, String address) {
        page.showAddReceiverDialog(null);
        MaterialDialog dialog = latest();
        type(dialog, R.id.name, name);
        type(dialog, R.id.address, address);
        type(dialog, R.id.port, "7000");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        page.updateSinkList();
        return (AirPlaySession) list.getAdapter().getItem(indexOf(name));
    }

    private static void type(MaterialDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Rebuilds the adapter's data first, so sinks added since the last update are found; fails the
     * test when no sink has the name.
     */
    private int indexOf(String name) {
        page.updateSinkList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((AudioSink) list.getAdapter().getItem(i)).getName())) return i;
        }
        throw new AssertionError("no sink " + name);
    }

    /**
     * Asks the adapter for a new view with nothing to recycle, so clicks on it reach whatever
     * listeners getView sets for that position.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The dialog on screen now. */
    public static MaterialDialog latest() {
        // The cast assumes the last dialog shown is a MaterialDialog; any other kind throws
        // ClassCastException.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the button view, then idles the looper so the button's callbacks and any work they
     * post run before the next assertion.
     */
    public static void click(MaterialDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idleMainLooper();
    }

    static boolean sent(String action) {
        // The app's threads add to this synchronized list while it is read.
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Holding the list's lock for the whole stream stops another thread adding mid-iteration,
        // which would throw ConcurrentModificationException.
        synchronized (intents) {
            return intents.stream().anyMatch(i -> action.equals(i.getAction()));
        }
    }
}
