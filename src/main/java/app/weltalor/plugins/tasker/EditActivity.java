package app.weltalor.plugins.tasker;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import app.weltalor.pro.R;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.http.HttpSink;
import app.weltalor.util.CommonUtils;

import filestorage.FileStorageSink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import plugin.PluginActivity;
import plugin.SinkAdapter;
import plugin.TaskerActionListener;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Edit activity for Tasker.
 */
public final class EditActivity extends PluginActivity {

    /**
     * Method to verify the content of the Bundle.
     * <p class="note"> This method will not mutate {@code bundle}.
     *
     * @param bundle bundle to verify. May be null, which will always return false.
     * @return true if the Bundle is valid, false if the bundle is invalid.
     */
    public static boolean isValidTaskerBundle(@Nullable final Bundle bundle) {
        if (null == bundle) return false;

        // The action key is required; device and volume are optional here.
        if (!bundle.containsKey("app.weltalor.extra.TASKER_ACTION")) {
            CommonUtils.log(Log.ERROR, String.format("bundle must contain extra %s", "app.weltalor.extra.TASKER_ACTION"), null);
            return false;
        }

        // finish() writes at most three keys (action, device, volume), so any bundle with more
        // than four keys is rejected.
        if (bundle.keySet().size() > 4) {
            CommonUtils.log(Log.ERROR, String.format("bundle must contain max. 4 keys, but currently contains %d keys: %s",
                    bundle.keySet().size(), bundle.keySet()), null);
            return false;
        }

        return true;
    }

    /**
     * finish() is override to save the state of the plug-in.
     */
    @SuppressWarnings({"NumericCastThatLosesPrecision", "AutoUnboxing"})
    @Override
    public final void finish() {
        // Save the state of the plug-in
        if (!cancelled) {
            Spinner action = findViewById(R.id.tasker_action);
            Spinner s = findViewById(R.id.tasker_sink);
            DiscreteSeekBar seekBar = findViewById(R.id.tasker_volume_seekbar);

            int selectedActionPos = action.getSelectedItemPosition();
            AudioSink selectedSink = (AudioSink) s.getSelectedItem();

            // Action 2 (disconnect all) needs no device
            if (selectedActionPos != 2 && null == selectedSink) {
                // A device-dependent action with no device selected returns no bundle to the host.
                setResult(RESULT_CANCELED);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("app.weltalor.extra.TASKER_ACTION", selectedActionPos);
                // The device key is left out when no sink is selected, so readers get null for it.
                if (null != selectedSink) bundle.putString("app.weltalor.extra.TASKER_DEVICE", selectedSink.getSerializedSinkId());
                int sliderValue = seekBar.getProgress();
                bundle.putInt("app.weltalor.extra.TASKER_VOLUME", sliderValue);

                Intent result = new Intent();

                result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

                String deviceName = (null != selectedSink) ? selectedSink.getName() : "";

                //Generate useful blurb message
                Resources res = getResources();
                // The blurb array is indexed by action position, so tasker_blurbs must stay in the
                // same order as tasker_actions.
                String messageTemplate = res.getStringArray(R.array.tasker_blurbs)[selectedActionPos];
                // Only the first 20 characters of the device name go into the blurb. The template
                // gets the name first and the volume second.
                if (deviceName.length() > 20) deviceName = deviceName.substring(0, 20);
                String message = String.format(messageTemplate, deviceName, sliderValue);
                result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", message);

                setResult(RESULT_OK, result);
            }
        }

        super.finish();
    }

    /**
     * onCreate reloads the list of available devices and the state of UI controls from the bundle
     * created when the plug-in was saved.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the plug-in bundle
        Intent plugInIntent = getIntent();

        if (null != plugInIntent) {
            final Bundle fireExtrasBundle = plugInIntent.getExtras();
            if (null != fireExtrasBundle) {
                try {
                    // Touching the Bundle forces it to unparcel. If that throws, the contents are
                    // dropped so later reads see an empty bundle instead of failing.
                    fireExtrasBundle.containsKey(null);
                } catch (Exception ignored) {
                    fireExtrasBundle.clear();
                }
            }
        }

        Bundle savedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        if (null != savedBundle) {
            try {
                savedBundle.containsKey(null);
            } catch (Exception ignored) {
                savedBundle.clear();
            }
        }

        // Load the UI
        setContentView(R.layout.tasker);

        // Populate the UI with devices and initial values
        Spinner sinkDropdown = findViewById(R.id.tasker_sink);
        LinearLayout selectDeviceUI = findViewById(R.id.tasker_sink_selection);
        DiscreteSeekBar seekBar = findViewById(R.id.tasker_volume_seekbar);

        Spinner actionDropdown = findViewById(R.id.tasker_action);

        // Update the UI dynamically based on the action selected
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tasker_actions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionDropdown.setAdapter(adapter);
        actionDropdown.setOnItemSelectedListener(new TaskerActionListener(selectDeviceUI, seekBar));

        ArrayList<AudioSink> devices = new ArrayList<>();

        // Load the known devices, sorted
        ArrayList<AudioSink> knownDevices = new ArrayList<>();
        for (Map.Entry entry : SinkManager.knownDevicesPrefs.getAll().entrySet()) {
            // Keys of the known-devices preferences are serialized sink ids. Entries that do not
            // deserialize are skipped.
            AudioSink sink = SinkManager.deserializeSink((String) entry.getKey());
            if (sink != null) {
                knownDevices.add(sink);
            }
        }
        // Sorting keeps the spinner order stable between edits.
        Collections.sort(knownDevices);

        for (AudioSink s : knownDevices) {
            // File storage and HTTP sinks are not offered as Tasker targets.
            if (!(s instanceof FileStorageSink) && !(s instanceof HttpSink)) {
                devices.add(s);
            }
        }

        //Populate spinner with devices (or disable the spinner if no devices)
        if (devices.size() > 0) {
            sinkDropdown.setAdapter(new SinkAdapter(this, devices));
        } else {
            // With the spinner hidden, finish() gets no selected sink, so only action 2 can be
            // saved.
            sinkDropdown.setVisibility(View.GONE);
        }

        // Set initial volume value as 50 %
        seekBar.setOnProgressChangeListener(null);
        seekBar.setProgress(50);

        // Restore from the plug-in bundle only on first creation. On recreation the views keep
        // their own saved state.
        if (savedInstanceState == null) {
            // Update UI controls according to the plug-in bundle
            if (isValidTaskerBundle(savedBundle)) {
                int pos = savedBundle.getInt("app.weltalor.extra.TASKER_ACTION");
                // The saved action is the spinner position written by finish().
                actionDropdown.setSelection(pos);

                // Set selected device
                String deviceStr = savedBundle.getString("app.weltalor.extra.TASKER_DEVICE");
                if (null != deviceStr) {
                    AudioSink cachedSelected = SinkManager.deserializeSink(deviceStr);
                    // Relies on AudioSink equality. If the saved device is no longer known or was
                    // filtered out, the spinner keeps its default selection.
                    int index = devices.indexOf(cachedSelected);
                    if (index > -1) {
                        sinkDropdown.setSelection(index);
                    }
                }

                // Set volume
                seekBar.setProgress(savedBundle.getInt("app.weltalor.extra.TASKER_VOLUME"));
            }
        }
    }
}
