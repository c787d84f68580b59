/*
 * Drives each settings control on MainActivity and checks the preference it stores, the label it
 * updates or the broadcast it sends. The click, latest and sent helpers are shared with the sinks
 * page test. A fresh activity is built and the main looper drained before each test, so posted
 * work from startup has finished.
 */
package app.weltalor.fragments2;

import static app.weltalor.fragments2.SinksPageTest.click;
import static app.weltalor.fragments2.SinksPageTest.latest;
import static app.weltalor.fragments2.SinksPageTest.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.weltalor.WeltaLorApplication;
import app.weltalor.activities.MainActivity;
import app.weltalor.pro.R;

import com.afollestad.materialdialogs.MaterialDialog;
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pl.outofmemory.roboaccordion.RoboAccordionView;

/**
 * Every test reads WeltaLorApplication.preferences directly rather than going through the
 * controls.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleMainLooper();
    }

    @Test
    public void checkBoxStoresItsKey() {
        // One click turns the box on; the fallback of false means only the stored value can pass
        // the check.
        activity.findViewById(R.id.no_volume_command).performClick();
        assertTrue(WeltaLorApplication.preferences.getBoolean("noVolumeCommand", false));
        assertTrue(sent("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS"));
    }

    @Test
    public void spinnerStoresItsPosition() {
        Spinner spinner = activity.findViewById(R.id.auto_disconnect_option_selection);
        ((RoboAccordionView) activity.findViewById(R.id.accordion)).getChildAt(0).performClick();
        // Expanding the first accordion section and laying out gives the spinner a size.
        layout();
        spinner.setSelection(1);
        // Spinner delivers the selection callback on a layout pass, so without this second layout
        // nothing would be stored.
        layout();
        assertEquals(1, WeltaLorApplication.preferences.getInt("auto_disconnect_option", 0));
    }

    @Test
    public void bufferTimeDialogSaves() {
        activity.findViewById(R.id.buffer_time_layout).performClick();
        MaterialDialog dialog = latest();
        ((DiscreteSeekBar) dialog.findViewById(R.id.buffer_time_seekbar)).setProgress(35);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Progress 35 is stored as 3.5, one tenth of the seekbar progress, and the label starts
        // with "3".
        assertEquals(3.5f, WeltaLorApplication.preferences.getFloat("buffer_time", 2f), 0.001);
        assertTrue(text(R.id.buffer_time).startsWith("3"));
    }

    @Test
    public void volumeStepsDialogSaves() {
        activity.findViewById(R.id.volume_steps_layout).performClick();
        MaterialDialog dialog = latest();
        View increase = dialog.findViewById(R.id.button_increase);
        // Sends a touch down and up rather than a click; one press raises the value from 5 to 6,
        // shown as "6%".
        increase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        increase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("6%", ((TextView) dialog.findViewById(R.id.buffer_time_current_value)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, WeltaLorApplication.preferences.getInt("volume_steps", 5));
        assertEquals("6%", text(R.id.volume_steps));
    }

    @Test
    public void defaultTrackNameSaves() {
        activity.findViewById(R.id.defaultTrackName_layout).performClick();
        MaterialDialog dialog = latest();
        dialog.getInputEditText().setText("My track");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("My track", WeltaLorApplication.preferences.getString("defaultTrackName", null));
        assertEquals("My track", text(R.id.defaultTrackName));
    }

    @Test
    public void httpPortRefusesABadPortAndSavesAGoodOne() {
        activity.findViewById(R.id.http_sink_port_setting_layout).performClick();
        MaterialDialog dialog = latest();
        EditText port = dialog.findViewById(R.id.port);
        // 70000 exceeds the largest TCP port, 65535, so the positive button must be disabled.
        port.setText("70000");
        assertFalse(dialog.positiveButton.isEnabled());
        // A valid port re-enables the button, and the value is stored as an int and shown as text.
        port.setText("8089");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(8089, WeltaLorApplication.preferences.getInt("http_sink_port", 0));
        assertEquals("8089", text(R.id.http_sink_port_setting));
    }

    @Test
    public void folderPickerResultStoresTheLocation() {
        activity.findViewById(R.id.fileStorageLocation_layout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        // Delivers the tree Uri as the picker's result; the stored value is the full Uri string.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idleMainLooper();
        assertEquals(tree.toString(), WeltaLorApplication.preferences.getString("fileStorageLocation", null));
        assertTrue(WeltaLorApplication.preferences.getBoolean("enableFileStorage", false));
        // getLastPathSegment decodes "%3A", so the label shows "primary:Music".
        assertEquals(tree.getLastPathSegment(), text(R.id.fileStorageLocation));
    }

    @Test
    public void sinkTypeSwitchStoresEnableAndRestartsDiscovery() {
        RoboAccordionView accordion = activity.findViewById(R.id.accordion);
        // DLNA is the second sink section; each section is a header and a content view
        int dlna = PreferencesFragment.accordionPreferenceCount - 10 + 1;
        // Headers and contents alternate among the accordion children, so a section's header is at
        // twice its index.
        CompoundButton enable = accordion.getChildAt(2 * dlna).findViewById(R.id.accordion_header_enable);
        // Marks the switch as pressed before the click, as a finger press would leave it.
        enable.setPressed(true);
        enable.performClick();
        // The fallback of true means only a stored false passes, showing the click turned DLNA
        // off.
        assertFalse(WeltaLorApplication.preferences.getBoolean("enableDlna", true));
        assertTrue(broadcasts().anyMatch(i ->
                "app.weltalor.BROADCAST_ACTION_RESTART_DISCOVERY".equals(i.getAction()) && "Dlna".equals(i.getStringExtra("BROADCAST_ACTION_EXTRA_SINK_PREFIX"))));
    }

    @Test
    public void audioSourceRadiosStoreTheChoice() {
        WeltaLorApplication.preferences.edit().putBoolean("enableMediaServer", true).commit();
        // Choosing the native source stores 3 and also turns the media server off, which was on
        // before the click.
        activity.findViewById(R.id.radio_button_source_native).performClick();
        assertEquals(3, recorder.RecorderSettings.getAudioSource());
        assertFalse(WeltaLorApplication.preferences.getBoolean("enableMediaServer", true));
        activity.findViewById(R.id.radio_button_source_mic).performClick();
        assertEquals(1, recorder.RecorderSettings.getAudioSource());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void layout() {
        View root = activity.getWindow().getDecorView();
        // An exact 800-pixel spec forces the decor view to that size whatever its content asks
        // for.
        int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        root.measure(spec, spec);
        root.layout(0, 0, 800, 800);
        idleMainLooper();
    }

    /**
     * Every intent the application has broadcast so far, in the order the shadow recorded them.
     */
    private static java.util.stream.Stream<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream();
    }
}
