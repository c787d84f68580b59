/*
 * Builds the settings screen as an accordion. The leading sections hold general settings, and each
 * remaining section maps to one sink class through sinkLayouts. Content views are inflated lazily
 * and cached in accordionViews, and each sink header carries an enable switch keyed by that
 * class's SINK_PREFIX. C() registers a receiver for audio source, file storage and settings
 * broadcasts, then binds every preference control; B() unregisters it. Each setup helper reads the
 * current value from WeltaLorApplication.preferences, shows it, and attaches a listener for later
 * changes.
 */
package app.weltalor.fragments2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.Fragment;

import app.weltalor.WeltaLorApplication;
import app.weltalor.chromecast.ChromecastSink;
import app.weltalor.compat.CompatDelegate;
import app.weltalor.compat.PreferencesRefreshReceiver;
import app.weltalor.pro.R;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.airplay.AirPlaySession;
import app.weltalor.sinks.dlna.DlnaSink;
import app.weltalor.sinks.http.HttpSink;
import app.weltalor.sinks.sonos.SonosSink;
import filestorage.FileStorageSink;
import firetv.FireTvSink;
import heos.HeosSink;
import pl.outofmemory.roboaccordion.RoboAccordionAdapter;
import pl.outofmemory.roboaccordion.RoboAccordionStateListener;
import recorder.RecorderSettings;
import roku.RokuSink;
import samsung.SamsungSink;

import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import pl.outofmemory.roboaccordion.RoboAccordionView;

/**
 * Settings screen built on a RoboAccordionView. This fragment supplies the accordion's sections
 * and receives its events, and preference views are rebuilt from WeltaLorApplication.preferences.
 */
public final class PreferencesFragment extends Fragment implements RoboAccordionAdapter, RoboAccordionStateListener {

    /**
     * Read once when the class is initialised, through the application context, so the titles and
     * the section count stay fixed for the life of the process.
     */
    public static final String[] accordionPreferences = WeltaLorApplication.getAppContext().getResources().getStringArray(R.array.accordian_preferences);

    /**
     * Total number of sections. The trailing sinkLayouts.size() of them must line up one to one
     * with sinkLayouts, because header and content code index sinkLayouts by position minus the
     * count of general sections.
     */
    public static final int accordionPreferenceCount = accordionPreferences.length;

    /**
     * Built in the constructor from the same contract and AtomicReference that the registration
     * listener receives.
     */
    public final androidx.activity.result.ActivityResultLauncher activityResultLauncher;

    /**
     * Order matters: entry k serves accordion section (accordionPreferenceCount - 10) + k, for the
     * ten entries listed. Every class here must expose a public static String SINK_PREFIX, which
     * getHeaderView reads reflectively.
     */
    public final List<Map.Entry<Class, Integer>> sinkLayouts;

    public final PreferencesRefreshReceiver broadcastReceiver;

    /**
     * One slot per section, filled lazily by getContentView and emptied in G().
     */
    public final View[] accordionViews;

    public PreferencesFragment() {
        final ActivityResultContract contract;
        final SettingsDialogCallbacks callbacks;
        final CompatDelegate registrySupplier;
        final AtomicReference launcherReference;
        final androidx.fragment.app.RegisterForResultListener preAttachedListener;

        // Contract, result callbacks and registry supplier are created first because the
        // registration listener below needs all three.
        contract = new ActivityResultContract(0);
        callbacks = new SettingsDialogCallbacks(this);
        registrySupplier = new CompatDelegate(23, this);
        if (this.i > 1) {
            throw new IllegalStateException("Fragment " + this
                    + " is attempting to registerForActivityResult after being created. Fragments must call registerForActivityResult() before they are created (i.e. initialization, onAttach(), or onCreate()).");
        }
        // The same AtomicReference goes to both the registration listener and the
        // ActivityResultLauncher built below, which links the launcher to whatever registration
        // stores there.
        launcherReference = new AtomicReference<>();
        preAttachedListener = new androidx.fragment.app.RegisterForResultListener(this, registrySupplier, launcherReference, contract, callbacks);
        // Register right away if already attached, otherwise once the fragment gets attached
        if (this.i >= 0) {
            preAttachedListener.a();
        } else {
            this.c0.add(preAttachedListener);
        }

        this.activityResultLauncher = new androidx.activity.result.ActivityResultLauncher(this, launcherReference, contract, 2);
        this.sinkLayouts = Arrays.asList(new AbstractMap.SimpleEntry<>(AirPlaySession.class, R.layout.accordian_preferences_airplay), new AbstractMap.SimpleEntry<>(DlnaSink.class, R.layout.accordian_preferences_dlna), new AbstractMap.SimpleEntry<>(FireTvSink.class, R.layout.accordian_preferences_firetv), new AbstractMap.SimpleEntry<>(ChromecastSink.class, R.layout.accordian_preferences_chromecast), new AbstractMap.SimpleEntry<>(HeosSink.class, R.layout.accordian_preferences_heos), new AbstractMap.SimpleEntry<>(RokuSink.class, R.layout.accordian_preferences_roku), new AbstractMap.SimpleEntry<>(SamsungSink.class, R.layout.accordian_preferences_samsung), new AbstractMap.SimpleEntry<>(SonosSink.class, R.layout.accordian_preferences_sonos), new AbstractMap.SimpleEntry<>(FileStorageSink.class, R.layout.accordian_preferences_filestorage), new AbstractMap.SimpleEntry<>(HttpSink.class, R.layout.accordian_preferences_http));
        // Receiver in mode 2 for this fragment; C() registers it and B() removes it.
        this.broadcastReceiver = new PreferencesRefreshReceiver(2, this);
        // Sized to the section count so getContentView can index it directly by position.
        this.accordionViews = new View[PreferencesFragment.accordionPreferenceCount];
    }

    /**
     * Counterpart of C(): removes the refresh receiver registered there.
     */
    @Override
    public void B() {
        this.N = true;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so calling B() without a prior C() is harmless.
            f().unregisterReceiver(this.broadcastReceiver);
        } catch (IllegalArgumentException ignored) {
            // the receiver was not registered
        }
    }

    @Override
    public void C() {
        this.N = true;
        // Only these three app actions reach the receiver, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from being delivered to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction ("app.weltalor.BROADCAST_ACTION_AUDIO_SOURCE_CHANGED");
        filter.addAction ("app.weltalor.BROADCAST_ACTION_FILE_STORAGE_CHANGED");
        filter.addAction ("app.weltalor.BROADCAST_ACTION_SETTINGS_CHANGED");
        f().registerReceiver(this.broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // All controls are rebound every time C() runs, so values changed while the screen was
        // away are shown again.
        this.setupPreferences();
    }

    @Override
	public void G() {
        final RoboAccordionView roboAccordionView;

        roboAccordionView = P.findViewById(R.id.accordion);
        // A new view needs new section views.
        Arrays.fill(this.accordionViews, null);
        // The toggle policy, adapter, listener and animation time are set again on every call,
        // because the accordion object may be new.
        roboAccordionView.setTogglePolicy(new CompatDelegate(this));
        // The cache was emptied above before the adapter is attached, so any content request made
        // through the adapter inflates views for this layout and not stale ones.
        roboAccordionView.setAccordionAdapter(this);
        roboAccordionView.setListener   (this);
        // Expand and collapse animations take 300 ms.
        roboAccordionView.setAnimDuration(300);
    }
	
	/*
	 * HELPER METHODS
	 */

    @Override
    public int getSegmentCount() {
        return PreferencesFragment.accordionPreferenceCount;
    }

    /**
     * Section 0 holds the general settings; every further section belongs to the sink type at the
     * same place in sinkLayouts, and its header carries that type's icon and enable switch.
     */
    @Override
    public View getHeaderView(final int position) {
        // Headers are inflated fresh on every call without a parent, unlike content views, which
        // are cached.
        final View header = View.inflate(f(), R.layout.accordian_header, null);
        final TextView title = header.findViewById(R.id.accordion_header_title);
        final ImageView icon = header.findViewById(R.id.accordion_header_icon);
        final CompoundButton enable = header.findViewById(R.id.accordion_header_enable);
        title.setText(PreferencesFragment.accordionPreferences[position]);
        // Subtracting the count of general sections turns a position into a sinkLayouts index.
        // With, say, 12 titles and 10 entries, positions 0 and 1 give -2 and -1 and stay general,
        // position 2 gives AirPlaySession, and position 11 gives HttpSink.
        final int sinkIndex = position - (PreferencesFragment.accordionPreferenceCount - this.sinkLayouts.size());
        // General headers show only the title; icon and switch are hidden and no listener is
        // attached.
        if (sinkIndex < 0) {
            icon.setVisibility(View.GONE);
            enable.setVisibility(View.GONE);
            return header;
        }
        final Class sinkClass = this.sinkLayouts.get(sinkIndex).getKey();
        final String prefix;
        try {
            // SINK_PREFIX is read as a static field, so get(null) needs no instance. A missing
            // field, a non-static field or a non-String value all end as an IllegalStateException
            // naming the class.
            prefix = (String) sinkClass.getField("SINK_PREFIX").get(null);
        } catch (Exception e) {
            throw new IllegalStateException(sinkClass + " has no SINK_PREFIX", e);
        }
        // A sink type counts as enabled unless the key "enable" + prefix holds false. For example,
        // prefix "X" reads key "enableX".
        final boolean enabled = WeltaLorApplication.preferences.getBoolean("enable" + prefix, true);
        icon.setImageDrawable(AudioSink.getDrawable(sinkClass, SinkState.DISCONNECTED));
        // Disabled types have icon and title dimmed to 0.34 alpha, enabled ones are shown at 0.87.
        // SinkEnableListener gets both views, the class and the prefix to handle later toggles.
        icon.setAlpha(enabled ? 0.87F : 0.34F);
        title.setAlpha(enabled ? 0.87F : 0.34F);
        // The stored state is applied before the listener is attached, so restoring it does not
        // fire the listener.
        enable.setChecked(enabled);
        enable.setOnCheckedChangeListener(new SinkEnableListener(this, sinkClass, prefix, icon, title));
        return header;
    }

    @Override
    public View getContentView(final int position) {
        // Each section's content is inflated only once per accordion setup and then reused.
        // position must lie in 0..accordionPreferenceCount-1, or the array access throws.
        if (this.accordionViews[position] == null) {
            final int sinkIndex = position - (PreferencesFragment.accordionPreferenceCount - this.sinkLayouts.size());
            // All general sections share the general layout, while sink sections get the layout
            // paired with their class.
            final int layout = sinkIndex < 0 ? R.layout.accordian_preferences_general : this.sinkLayouts.get(sinkIndex).getValue();
            this.accordionViews[position] = View.inflate(f(), layout, null);
        }
        return this.accordionViews[position];
    }

    @Override
    public void onAccordionStateWillChange(final int expandedBefore, final int expandedAfter) {
    }

    @Override
    public void onAccordionStateChanged(final int expandedBefore, final int expandedAfter) {
    }

    public void setupDefaultTrackName() {
        final String defaultTrackName;
        final TextView textView;

        // Falls back to the app name string when no default track name is stored.
        defaultTrackName = WeltaLorApplication.preferences.getString("defaultTrackName", WeltaLorApplication.getAppContext().getString(R.string.app_name));
        textView = this.P.findViewById(R.id.defaultTrackName);
        textView.setText(defaultTrackName);

        // SettingEditClickListener mode 0 receives the String read here, so it holds the value as
        // it was at setup time.
        this.P.findViewById(R.id.defaultTrackName_layout).setOnClickListener(new SettingEditClickListener(this, defaultTrackName, 0));
    }

    public void setupHttpSinkPort() {
        final int httpPort;
        final String httpPortString;
        final TextView textView;

        // A missing port preference is shown as "0"; the same string goes to
        // SettingEditClickListener mode 1.
        httpPort = WeltaLorApplication.preferences.getInt("http_sink_port", 0);
        httpPortString = String.valueOf(httpPort);
        textView = this.P.findViewById(R.id.http_sink_port_setting);
        textView.setText(httpPortString);

        this.P.findViewById(R.id.http_sink_port_setting_layout).setOnClickListener(new SettingEditClickListener(this, httpPortString, 1));
    }

    /**
     * Updates the toggle for the enable mediaServer setting. If the native audio source is selected, this method locks the UI.
     */
    public void updateMediaServerToggle() {
        final CheckedTextView mediaServerToggle;

        // The checkbox is rebound and enabled first, so the native-source check below has the
        // final say over both enabled state and click handling.
        this.setupCheckboxPreference("enableMediaServer", false, R.id.enable_mediaserver, new SettingsChoiceListener(this, 4));

        mediaServerToggle = this.P.findViewById(R.id.enable_mediaserver);
        mediaServerToggle.setEnabled(true);

        // 3: native audio source
        if (RecorderSettings.getAudioSource() == 3) {
            // Clearing the click listener as well as disabling the view keeps the stored value
            // from being toggled while the native source is active.
            mediaServerToggle.setEnabled(false);
            mediaServerToggle.setOnClickListener(null);
        }
    }

    /**
     * Stores the media server setting and broadcasts a discovery restart for the DLNA sinks.
     */
    public void setMediaServerEnabled(final boolean enableMediaserver) {
        final SharedPreferences.Editor editor;
        final Intent intent;

        // apply() updates the in-memory value at once, so the updateMediaServerToggle call at the
        // end already reads the new setting.
        editor = WeltaLorApplication.preferences.edit();
        editor.putBoolean("enableMediaServer", enableMediaserver);
        editor.apply();

        // Limited to this app's package, the broadcast names "Dlna" as the sink prefix whose
        // discovery should restart.
        intent = new Intent("app.weltalor.BROADCAST_ACTION_RESTART_DISCOVERY");
        intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
        intent.putExtra("BROADCAST_ACTION_EXTRA_SINK_PREFIX", "Dlna");
        WeltaLorApplication.getAppContext().sendBroadcast(intent);

        this.updateMediaServerToggle();
    }

    /**
     * Binds every control from stored preferences by looking each id up through P. Every id used
     * here must resolve to a view, because findViewById returns null for a missing one and the
     * calls on it would then throw.
     */
    public void setupPreferences() {
        final TextView textView;
        final Uri storageLocation;

        this.setupAudioSourceRadios();

        textView = this.P.findViewById(R.id.fileStorageLocation);
        // The label starts with the "none" text and is replaced by the URI's last path segment
        // only when a storage location is set.
        textView.setText(WeltaLorApplication.getAppContext().getString(R.string.filestorage_none));

        storageLocation = RecorderSettings.getStorageLocation();
        if (storageLocation != null)
            ((TextView) this.P.findViewById(R.id.fileStorageLocation)).setText(storageLocation.getLastPathSegment());

        // The listener receives the location read above, which may be null.
        this.P.findViewById(R.id.fileStorageLocation_layout).setOnClickListener(new SettingsClickListener(this, 2, storageLocation));

        this.updateMediaServerToggle();

        final boolean useDarkTheme;
        final SettingsChoiceListener darkThemeListener;
        final CheckedTextView darkThemeCheckbox;

        // The dark-theme row follows the same wrapping as setupCheckboxPreference. It passes
        // SettingsChoiceListener mode 0 directly, without the inner SettingsClickListener built
        // from a preference key.
        useDarkTheme = WeltaLorApplication.preferences.getBoolean("useDarkTheme", false);
        darkThemeListener = new SettingsChoiceListener(this, 0);
        darkThemeCheckbox = this.P.findViewById(R.id.useDarkTheme);
        darkThemeCheckbox.setChecked(useDarkTheme);
        darkThemeCheckbox.setOnClickListener(new SettingsClickListener(darkThemeCheckbox, 3, darkThemeListener));

        this.setupCheckboxPreference("noVolumeCommand", false, R.id.no_volume_command, new BroadcastClickListener(1));


        // Buffer time is shown with two decimals and an "s" suffix, using a default of 2.0.
        this.setupSecondsPreference(this.P.findViewById(R.id.buffer_time_layout), this.P.findViewById(R.id.buffer_time), "buffer_time");

        this.setupSonosBufferTime();

            /*
             * Audio Codec Selection
             */
        // DLNA
        this.setupSpinnerPreference(R.id.dlna_audio_format_selection, R.array.dlna_audio_formats, "dlna_audio_format", 1, new EmptyCallable());

        // SONOS
        this.setupSpinnerPreference(R.id.sonos_audio_format_selection, R.array.sonos_audio_formats, "sonos_audio_format", 0, new SinkCallable(0, this));

        // FIRETV
        this.setupSpinnerPreference(R.id.firetv_audio_format_selection, R.array.firetv_audio_formats, "firetv_audio_format", 1, new EmptyCallable());

        // SAMSUNG
        this.setupSpinnerPreference(R.id.samsung_audio_format_selection, R.array.samsung_audio_formats, "samsung_audio_format", 1, new EmptyCallable());

        // Chromecast, like DLNA, Fire TV and Samsung, defaults to index 1 and runs an
        // EmptyCallable on change. Sonos alone defaults to index 0 and runs SinkCallable mode 0.
        this.setupSpinnerPreference(R.id.chromecast_audio_format_selection, R.array.chromecast_audio_formats, "chromecast_audio_format", 1, new EmptyCallable());

            /*
             * Notification volumes
             */
        this.setupCheckboxPreference("enableNotificationVolumes", true, R.id.enable_notification_volumes, new BroadcastClickListener(0));

        // This checkbox and the three plain ones below pass no extra click callback.
        this.setupCheckboxPreference("disconnect_stops_music", false, R.id.disconnect_stops_music, null);

        this.setupCheckboxPreference("extendedAutoConnect", false, R.id.enable_extendedAutoConnect, null);

        // Auto-disconnect defaults to the first option in its array.
        this.setupSpinnerPreference(R.id.auto_disconnect_option_selection, R.array.auto_disconnect_options, "auto_disconnect_option", 0, new EmptyCallable());

        this.setupCheckboxPreference("forceFallbackCastReceiver", false, R.id.forceFallbackCastReceiver, null);

        this.setupCheckboxPreference("disconnectOnChromecastMute", false, R.id.disconnectOnChromecastMute, null);

        /*
         * Volume steps
         */
        final View volumeStepsLayout;
        final TextView volumeStepsText;

        volumeStepsLayout = this.P.findViewById(R.id.volume_steps_layout);
        volumeStepsText = this.P.findViewById(R.id.volume_steps);

        // The step is stored as an int and shown with a percent sign, so the default of 5 appears
        // as "5%".
        volumeStepsText.setText(WeltaLorApplication.preferences.getInt("volume_steps", 5) + "%");

        // SettingsClickListener mode 0 receives the text view itself rather than the value.
        volumeStepsLayout.setOnClickListener(new SettingsClickListener(this, 0, volumeStepsText));

        this.setupDefaultTrackName();

        this.setupHttpSinkPort();
    }

    public void setupAudioSourceRadios() {
        final CheckedTextView micRadio;
        final CheckedTextView rscRadio;
        final CheckedTextView nativeRadio;

        micRadio = this.P.findViewById(R.id.radio_button_source_mic);
        rscRadio = this.P.findViewById(R.id.radio_button_source_rsc);
        nativeRadio = this.P.findViewById(R.id.radio_button_source_native);

        // Set initial values (1: microphone, 2: RSC, 3: native)
        micRadio.setChecked(RecorderSettings.getAudioSource() == 1);
        rscRadio.setChecked(RecorderSettings.getAudioSource() == 2);
        nativeRadio.setChecked(RecorderSettings.getAudioSource() == 3);

        // Listener modes do not follow the source numbers: microphone uses mode 1, native mode 2
        // and RSC mode 3.
        micRadio.setOnClickListener(new SettingsChoiceListener(this, 1));

        nativeRadio.setOnClickListener(new SettingsChoiceListener(this, 2));

        rscRadio.setOnClickListener(new SettingsChoiceListener(this, 3));
    }


    public void setupSonosBufferTime() {
        final RelativeLayout bufferTimeLayout = this.P.findViewById(R.id.buffer_time_layout_sonos);
        final SharedPreferences prefs = WeltaLorApplication.preferences;

        // The stored index is read rather than the spinner's, so the row only follows a new
        // selection once that selection is written to preferences and this method runs again.
        final boolean sonosUncompressed = prefs.getInt("sonos_audio_format", 0) == 0;
        // Disable layout if the first Sonos audio format is selected
        bufferTimeLayout.setEnabled(!sonosUncompressed);
        // Any index other than 0 shows the row at full alpha; index 0 fades it to 0.2.
        bufferTimeLayout.setAlpha(!sonosUncompressed ? 1f : 0.2f);

        this.setupSecondsPreference(this.P.findViewById(R.id.buffer_time_layout_sonos), this.P.findViewById(R.id.buffer_time_sonos), "buffer_time_sonos");
    }

    @Override
    public void u (final Bundle savedInstanceState) {
        super.u(savedInstanceState);
        this.P();
    }

    @Override
    public View w (final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.fragment_preferences, viewGroup, false);
    }

    // UTILITY METHODS
    public void setupCheckboxPreference(final String preferenceIdentifier, final boolean defaultValue, final int viewIdentifier, final View.OnClickListener callbackListener) {
        final boolean initialChecked;
        final SettingsClickListener checkboxListener;
        final CheckedTextView checkbox;

        // Reads the stored boolean, falling back to defaultValue when the key is absent.
        initialChecked = WeltaLorApplication.preferences.getBoolean(preferenceIdentifier, defaultValue);
        checkboxListener = new SettingsClickListener(preferenceIdentifier, 1, callbackListener);

        checkbox = this.P.findViewById(viewIdentifier);
        checkbox.setChecked(initialChecked);
        // The checkbox gets a mode-3 SettingsClickListener holding a mode-1 one built from the key
        // and the optional callback, two listener layers deep.
        checkbox.setOnClickListener(new SettingsClickListener(checkbox, 3, checkboxListener));
    }

    public void setupSpinnerPreference(final int viewIdentifier, final int resourceIdentifier, final String preferenceIdentifier, final int defaultValue, final Callable callback) {
        final Spinner spinner;
        final int initialPosition;
        final int[] lastInteractedItem;
        final ArrayAdapter<CharSequence> adapter;

        spinner = this.P.findViewById(viewIdentifier);
        // Items come from a string array resource, with separate layouts for the closed spinner
        // and its dropdown rows.
        adapter = ArrayAdapter.createFromResource(f(), resourceIdentifier, R.layout.layout_spinner);
        adapter.setDropDownViewResource(R.layout.spinner_multiline_dropdown_item);

        spinner.setAdapter(adapter);

        // The stored int is used directly as the selected position, so it has to stay within the
        // bounds of the array.
        initialPosition = WeltaLorApplication.preferences.getInt(preferenceIdentifier, defaultValue);
        spinner.setSelection(initialPosition);

        // Each spinner gets its own single-element holder starting at 0, so no two spinners share
        // it.
        lastInteractedItem = new int[]{0};
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(lastInteractedItem, preferenceIdentifier, callback));
    }

    public void setupSecondsPreference(final RelativeLayout secondsLayout, final TextView secondsText, final String preferenceIdentifier) {
        final NumberFormat numberFormat;

        // Two fixed fraction digits in the default locale. The default 2.0 becomes "2.00s", or
        // "2,00s" where a comma is the decimal separator.
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);

        secondsText.setText(numberFormat.format(WeltaLorApplication.preferences.getFloat(preferenceIdentifier, 2.0f)) + "s");

        // BufferTimeClickListener gets the same formatter, the key and the text view.
        secondsLayout.setOnClickListener(new BufferTimeClickListener(this, numberFormat, preferenceIdentifier, secondsText));
    }
}
