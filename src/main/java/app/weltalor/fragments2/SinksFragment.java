/*
 * Shows the discovered audio sinks in a list and drives connect, disconnect, pairing and password
 * prompts for them, mostly by sending broadcasts limited to the app's own package rather than
 * calling sink code. C registers three SinksBroadcastReceiver instances and then refreshes the
 * list, the state dialogs, both snackbars and the menu; B dismisses the dialogs and unregisters
 * the receivers. sinkDialogs holds at most one dialog per sink key, and updateSinkDialogs rebuilds
 * it from each sink's state and statusHandled flag. Two SwipeRefreshLayouts, one around the list
 * and one around the empty view, both lead to rescan. The floating button and the two snackbars
 * are recomputed from SinkManager state, granted permissions and preferences.
 */
package app.weltalor.fragments2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.media.MediaUtils;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.weltalor.WeltaLorApplication;
import app.weltalor.StreamControlBroadcastReceiver;
import app.weltalor.activities.MainActivity;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.SinkStateFilter;
import app.weltalor.sinks.airplay.AirPlaySession;
import app.weltalor.util.CommonUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import recorder.RecorderSettings;

import app.notification.binder.NotificationListenerInterface;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dialogs.PairingListener;

import rating.SessionState;

import app.weltalor.receivers.LicenseCheckReceiver;
import app.weltalor.receivers.MetadataReceiver;
import app.weltalor.receivers.NetworkStateReceiver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements OnRefreshListener because styleRefreshLayout registers this fragment on both refresh
 * layouts, so a pull on either one reaches onRefresh.
 */
public final class SinksFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    
    /**
     * Maps AudioSink.toString() to that sink's current state dialog; updateSinkDialogs replaces
     * and prunes entries, B dismisses the dialogs without removing them, and C shows every stored
     * dialog again.
     */
    public volatile HashMap sinkDialogs = new HashMap();
    /**
     * Registered with RECEIVER_EXPORTED in C for the notification policy actions and
     * UPDATED_SINKS; B unregisters it in its own try block.
     */
    public final SinksBroadcastReceiver policyReceiver = new SinksBroadcastReceiver(this, 0);
    /**
     * Registered in C for STATE_CHANGED only; that action is also in listReceiver's filter, so one
     * state broadcast reaches both receivers.
     */
    public final SinksBroadcastReceiver stateReceiver = new SinksBroadcastReceiver(this, 1);
    public volatile boolean pendingRefresh = false;
    /**
     * Registered in C for six app actions, including UPDATED_SINKS and STATE_CHANGED.
     */
    public final SinksBroadcastReceiver listReceiver = new SinksBroadcastReceiver(this, 2);
    /**
     * Created anew in u and refilled from SinkManager.getAllSinks() on each updateSinkList call.
     */
    public SinkListAdapter sinkAdapter;
    /**
     * Kept after dismissal so a later updateBatterySnackbar can either reuse it while it is shown
     * or queued, or replace it.
     */
    public Snackbar batterySnackbar;
    /**
     * Assigned in G; rescan and updateSinkList dereference it, so both need G to have run first.
     */
    public SwipeRefreshLayout listRefreshLayout;
    /**
     * Assigned in G; updateSinkList disables it when there is no network, so a pull on the empty
     * view does nothing offline.
     */
    public SwipeRefreshLayout emptyRefreshLayout;
    public Snackbar listenerSnackbar;
    
    public SinksFragment() {
    }
    
    /**
     * Takes the first branch whose test holds: a connected sink is disconnected, then the
     * microphone warning, then manual pairing, then the password prompt, then a reconnect. For
     * example, a CONNECTED sink that is also protected is simply disconnected. updateSinkDialogs
     * also calls this method after a wrong password, and the password branch then asks again as
     * long as no earlier branch matches.
     */
    public final void onSinkClicked(final AudioSink audioSink) {
        if (audioSink.getState() == SinkState.CONNECTED) {
            // The sink is identified by its serialized id, and setPackage keeps delivery inside
            // this application's package.
            final Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT");
            intent.putExtra("BROADCAST_ACTION_EXTRA_SINK", audioSink.getSerializedSinkId());
            intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            WeltaLorApplication.getAppContext().sendBroadcast(intent);
        }
        else if (RecorderSettings.getAudioSource() == 1 && !WeltaLorApplication.preferences.getBoolean("hasConfirmedMicActive", false)) {
            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(f());
            dialogBuilder.setTitle(app.weltalor.pro.R.string.dialog_mic_warning_title);
            dialogBuilder.setMessage(app.weltalor.pro.R.string.dialog_mic_warning_message);
            dialogBuilder.setPositiveButton(app.weltalor.pro.R.string.dialog_mic_warning_accept);
            dialogBuilder.setNegativeButton(app.weltalor.pro.R.string.dialog_cancel);
            dialogBuilder.positiveListener = new PasswordConfirmListener(this, audioSink);
            dialogBuilder.show();
        }
        else if (audioSink.requiresManualPairing()) {
            this.startPairing(audioSink);
        }
        else if (audioSink.isProtected() && (audioSink.getPassword() == null || audioSink.isPasswordWrong())) {
            final MaterialDialog.Builder dialogBuilder2 = new MaterialDialog.Builder(this.i());
            dialogBuilder2.setTitle(app.weltalor.pro.R.string.dialog_protection_title);
            dialogBuilder2.setMessage(app.weltalor.pro.R.string.dialog_protection_message, audioSink.getName());
            dialogBuilder2.inputType = 129;
            dialogBuilder2.setInputRange(1, 50);
            dialogBuilder2.setInput(null, null, new PasswordConfirmListener(this, audioSink));
            dialogBuilder2.show();
        }
        else {
            // Reconnect request for the sink, with the microphone extra set to true; it is sent
            // now or kept until permissions are granted.
            final Intent intent2 = new Intent("app.weltalor.BROADCAST_ACTION_RECONNECT");
            intent2.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            intent2.putExtra("BROADCAST_ACTION_EXTRA_SINK", audioSink.getSerializedSinkId());
            intent2.putExtra("BROADCAST_ACTION_EXTRA_ALLOW_MICROPHONE", true);
            // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
            final int micPermission = WeltaLorApplication.getAppContext().checkSelfPermission("android.permission.RECORD_AUDIO");
            boolean notificationsGranted = true;
            boolean micGranted = micPermission == 0;
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older releases
            // notificationsGranted stays true.
            if (Build.VERSION.SDK_INT >= 33) {
                notificationsGranted = (WeltaLorApplication.getAppContext().checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0 && notificationsGranted);
            }
            // Audio source 2 does not need the microphone; for example, with source 2,
            // notifications granted and RECORD_AUDIO denied, the reconnect is broadcast at once.
            if (notificationsGranted && (RecorderSettings.getAudioSource() == 2 || micGranted)) {
                WeltaLorApplication.getAppContext().sendBroadcast(intent2);
                return;
            }
            // Reconnect is sent once the missing permissions have been granted
            ((MainActivity) this.f()).pendingIntent = intent2;
            // Holds only the permissions still missing; for example, on API 33 with source 1,
            // microphone denied and notifications granted, it ends as just RECORD_AUDIO.
            final ArrayList list = new ArrayList();
            if (!micGranted && RecorderSettings.getAudioSource() != 2) {
                list.add("android.permission.RECORD_AUDIO");
            }
            if (!notificationsGranted) {
                list.add("android.permission.POST_NOTIFICATIONS");
            }
            this.f().requestPermissions((String[]) list.toArray(new String[0]), 112);
        }
    }
    
    /**
     * Puts both layouts into the refreshing state, because either could be the visible one, asks
     * discovery to restart by broadcast, and posts a DeferredRunnable holding this fragment to run
     * 4000 ms later.
     */
    public final void rescan() {
        CommonUtils.log(3, "Manually forcing rescan!", null);
        this.listRefreshLayout.setRefreshing(true);
        this.emptyRefreshLayout.setRefreshing(true);
        final Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_RESTART_DISCOVERY");
        intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
        WeltaLorApplication.getAppContext().sendBroadcast(intent);
        // Handler() with no argument binds to the calling thread's Looper, so rescan has to be
        // called on a thread that has one, such as the main thread.
        new Handler().postDelayed(new androidx.activity.DeferredRunnable(9, this), 4000L);
    }

    @Override
    public final void onRefresh() {
        this.rescan();
    }
    
    /**
     * A null session opens an empty form; otherwise every field and checkbox is filled from the
     * session. AddSinkClickListener reads the widgets when the positive button is pressed, and one
     * ValidationTextWatcher per text field updates the shared validity flags.
     */
    public final void showAddReceiverDialog(final AirPlaySession airPlaySession) {
        // One-element arrays act as mutable cells that the click listener and all three watchers
        // share; all start true, so a form the user has not edited counts as valid.
        final boolean[] nameValid = { true };
        final boolean[] addressValid = { true };
        final boolean[] portValid = { true };
        final View inflate = View.inflate(this.f(), app.weltalor.pro.R.layout.dialog_add_receiver, null);
        final EditText nameText = (EditText)inflate.findViewById(app.weltalor.pro.R.id.name);
        final EditText addressText = (EditText)inflate.findViewById(app.weltalor.pro.R.id.address);
        final EditText portText = (EditText)inflate.findViewById(app.weltalor.pro.R.id.port);
        final CheckBox protectedBox = (CheckBox)inflate.findViewById(app.weltalor.pro.R.id.isProtected);
        final CheckBox encryptionBox = (CheckBox)inflate.findViewById(app.weltalor.pro.R.id.useEncryption);
        final CheckBox rtspAuthBox = (CheckBox)inflate.findViewById(app.weltalor.pro.R.id.requiresRtspAuthSetup);
        final CheckBox metaDataBox = (CheckBox)inflate.findViewById(app.weltalor.pro.R.id.supportsMetaData);
        final CheckBox artworkBox = (CheckBox)inflate.findViewById(app.weltalor.pro.R.id.supportsArtwork);
        if (airPlaySession != null) {
            nameText.setText(airPlaySession.getName());
            addressText.setText(airPlaySession.getAddress());
            // EditText needs text, so the numeric port is converted with String.valueOf.
            portText.setText(String.valueOf(airPlaySession.getPort()));
            protectedBox.setChecked(airPlaySession.isProtected());
            encryptionBox.setChecked(airPlaySession.shouldEncrypt());
            rtspAuthBox.setChecked(airPlaySession.isRequiresRtspAuthSetup());
            metaDataBox.setChecked(airPlaySession.isSupportsMetaData());
            artworkBox.setChecked(airPlaySession.isSupportsArtwork());
        }
        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this.f());
        dialogBuilder.setTitle(app.weltalor.pro.R.string.text_add_receiver);
        dialogBuilder.setView(inflate, false);
        dialogBuilder.setPositiveButton(app.weltalor.pro.R.string.dialog_ok);
        dialogBuilder.setNegativeButton(app.weltalor.pro.R.string.dialog_cancel);
        // The address field is passed last, after the checkboxes, unlike its place in the form.
        dialogBuilder.positiveListener = new AddSinkClickListener(nameValid, addressValid, portValid, nameText, portText, protectedBox, encryptionBox, rtspAuthBox, metaDataBox, artworkBox, addressText);
        // show() returns the dialog instance that the watchers need, so they can only be attached
        // after it.
        final MaterialDialog dialog = dialogBuilder.show();
        // Each watcher gets its own flag and field, the other two flags, the dialog, and a
        // distinct index: 0 for name, 1 for address, 2 for port.
        nameText.addTextChangedListener(new ValidationTextWatcher(this, nameValid, nameText, dialog, addressValid, portValid, 0));
        addressText.addTextChangedListener(new ValidationTextWatcher(this, addressValid, addressText, dialog, nameValid, portValid, 1));
        portText.addTextChangedListener(new ValidationTextWatcher(this, portValid, portText, dialog, nameValid, addressValid, 2));
    }
    
    /**
     * Opens a PairingClient to the sink's address and port, runs a DeferredRunnable holding it on
     * a new thread, then asks for a code that PairingListener receives along with the client and
     * sink. Any exception, such as InetSocketAddress rejecting a port outside 0 to 65535, is
     * printed and no dialog appears.
     */
    public final void startPairing(final AudioSink sink) {
        try {
            final e.PairingClient pairingClient = new e.PairingClient(new InetSocketAddress(sink.getAddress(), sink.getPort()));
            new Thread(new androidx.activity.DeferredRunnable(10, pairingClient)).start();
            CommonUtils.log(3, "Start pairing..", null);
            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this.i());
            dialogBuilder.setTitle(app.weltalor.pro.R.string.title_pairing_required);
            dialogBuilder.setMessage(app.weltalor.pro.R.string.text_pairing_required, sink.getName());
            // Numeric keyboard, and setInputRange(4, 4) accepts exactly four characters.
            dialogBuilder.inputType = InputType.TYPE_CLASS_NUMBER;
            dialogBuilder.setInputRange(4, 4);
            dialogBuilder.setInput(null, null, new PairingListener(this, pairingClient, sink));
            dialogBuilder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Registers this fragment as the refresh listener and gives the spinner four colours, taken in
     * the order CONNECTING, CONNECTED, ERROR, DISCONNECTING from the current theme.
     */
    public final void styleRefreshLayout(final SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setOnRefreshListener(this);
        final TypedArray obtainStyledAttributes = this.i().obtainStyledAttributes(new int[] { app.weltalor.pro.R.attr.sink_state_CONNECTING, app.weltalor.pro.R.attr.sink_state_CONNECTED, app.weltalor.pro.R.attr.sink_state_ERROR, app.weltalor.pro.R.attr.sink_state_DISCONNECTING });
        // Any attribute the theme lacks falls back to red.
        swipeRefreshLayout.setColorSchemeColors(new int[] { obtainStyledAttributes.getColor(0, Color.RED), obtainStyledAttributes.getColor(1, Color.RED), obtainStyledAttributes.getColor(2, Color.RED), obtainStyledAttributes.getColor(3, Color.RED) });
        // The TypedArray has to be recycled once its values are read and must not be used
        // afterwards.
        obtainStyledAttributes.recycle();
    }
    
    /**
     * Shows an indefinite snackbar only when o() is true, at least one sink exists,
     * "hideBatteryOptimizations" is unset and the app is not exempt from battery optimizations;
     * otherwise any existing snackbar is dismissed. For example, with no sinks discovered it is
     * always dismissed.
     */
    public final void updateBatterySnackbar() {
        final PowerManager powerManager = (PowerManager)WeltaLorApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
        // The whole conjunction is negated, so a single failing condition takes the dismiss path.
        if (!(this.o() && !SinkManager.getAllSinks().isEmpty() && !WeltaLorApplication.preferences.getBoolean("hideBatteryOptimizations", false) && !powerManager.isIgnoringBatteryOptimizations(WeltaLorApplication.getAppContext().getPackageName()))) {
            final BaseTransientBottomBar batterySnackbar = this.batterySnackbar;
            if (batterySnackbar != null) {
                // The field keeps the dismissed snackbar; since it is then no longer shown or
                // queued, the next show path builds a new one.
                batterySnackbar.dispatchDismiss(3);
            }
            return;
        }
        final BaseTransientBottomBar batterySnackbar2 = this.batterySnackbar;
        // An existing snackbar is reused while isShownOrQueued() holds, so repeated calls do not stack new ones.
        if (batterySnackbar2 == null || !batterySnackbar2.isShownOrQueued()) {
            final View view = this.P;
            // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed here or by its action.
            final Snackbar snackbar = Snackbar.make(view, view.getResources().getText(app.weltalor.pro.R.string.action_open_battery_optimizations), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(app.weltalor.pro.R.string.snackbar_disable_action, new SnackbarActionListener(this, 1));
            this.batterySnackbar = snackbar;
        }
        this.batterySnackbar.show();
    }
    
    /**
     * Returns at once unless o() is true. Attaches the click listener only once, picks the icon
     * from whether any sink is connecting or connected, and reaches f(true) only when the
     * visible-hint, activity and permission conditions all hold; every other path ends with
     * d(true).
     */
    public final void updateFab() {
        if (!this.o()) {
            return;
        }
        final FloatingActionButton floatingActionButton = (FloatingActionButton)this.f().findViewById(app.weltalor.pro.R.id.fab);
        if (!floatingActionButton.hasOnClickListeners()) {
            floatingActionButton.setOnClickListener(new BroadcastClickListener(2));
        }
        // True if at least one sink is CONNECTING or CONNECTED; it selects the flash-off icon.
        boolean active = SinkManager.hasSinkInState(SinkState.CONNECTING) || SinkManager.hasSinkInState(SinkState.CONNECTED);
        floatingActionButton.setImageResource(active ? app.weltalor.pro.R.drawable.ic_flash_off_white_24px : app.weltalor.pro.R.drawable.ic_flash_on_white_24px);
        floatingActionButton.d(true);
        // Without an active sink, quick-connect sinks are enough only when the audio source is not
        // 1; for example, source 1 with quick-connect sinks and nothing connected takes the else
        // branch.
        if (userVisibleHint && (active || (RecorderSettings.getAudioSource() != 1 && !StreamControlBroadcastReceiver.getQuickConnectSinks().isEmpty()))) {
            final int micPermission = WeltaLorApplication.getAppContext().checkSelfPermission("android.permission.RECORD_AUDIO");
            boolean micGranted = false;
            if (micPermission == 0) {
                micGranted = true;
            }
            // Stay hidden while a needed permission is still missing
            if ((Build.VERSION.SDK_INT >= 33 && WeltaLorApplication.getAppContext().checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) || (RecorderSettings.getAudioSource() != 2 && !micGranted)) {
                floatingActionButton.d(true);
                return;
            }
            floatingActionButton.f(true);
        }
        else {
            floatingActionButton.d(true);
        }
    }
    
    /**
     * Wants the snackbar when o() is true, the fragment is user-visible, the audio source is not 1
     * and some manager matches SinkStateFilter(3), unless the notification listener service is
     * present and enabled.
     */
    public final void updateListenerSnackbar() {
        // anyMatch returns false for an empty managers map, so with no managers the snackbar is
        // dismissed.
        boolean showSnackbar = this.o() && userVisibleHint && RecorderSettings.getAudioSource() != 1 && SinkManager.managers.values().stream().anyMatch(new SinkStateFilter(3));
        if (showSnackbar) {
            try {
                final NotificationListenerInterface notificationService = MetadataReceiver.notificationService;
                // If isEnabled throws RemoteException, showSnackbar stays true and the snackbar is
                // still shown.
                if (notificationService != null && notificationService.isEnabled()) {
                    showSnackbar = false;
                }
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        if (!showSnackbar) {
            final BaseTransientBottomBar listenerSnackbar = this.listenerSnackbar;
            if (listenerSnackbar != null) {
                listenerSnackbar.dispatchDismiss(3);
            }
            return;
        }
        final BaseTransientBottomBar listenerSnackbar2 = this.listenerSnackbar;
        if (listenerSnackbar2 == null || !listenerSnackbar2.isShownOrQueued()) {
            final View view = this.P;
            final Snackbar snackbar = Snackbar.make(view, view.getResources().getText(app.weltalor.pro.R.string.snackbar_enable_listener_title), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(app.weltalor.pro.R.string.snackbar_enable_listener_action, new SnackbarActionListener(this, 0));
            this.listenerSnackbar = snackbar;
        }
        this.listenerSnackbar.show();
    }
    
    /**
     * Works under the fragment's monitor in three passes: hide every stored dialog that is
     * showing, build at most one new dialog per sink from its state, then dismiss and remove
     * stored dialogs that are not showing. Old dialogs are hidden and so get removed unless
     * replaced, which means afterwards the map holds only dialogs built in this pass. CONNECTING
     * and DISCONNECTING dialogs are rebuilt on every pass whatever statusHandled says, while ERROR
     * dialogs and the password retry depend on the state not yet being handled.
     */
    public final void updateSinkDialogs() {
        synchronized (this) {
            final Iterator iterator = this.sinkDialogs.values().iterator();
            while (iterator.hasNext()) {
                final MaterialDialog openDialog = (MaterialDialog)iterator.next();
                if (openDialog.isShowing()) {
                    openDialog.hide();
                }
            }
            for (final AudioSink sink : (ArrayList<AudioSink>) SinkManager.getAllSinks()) {
                MaterialDialog dialog = null;
                // Read once: the connection thread may change it during this pass.
                final SinkState state = sink.getState();
                buildDialog: {
                    // CONNECTED never gets a dialog: this branch covers an unhandled one, and a
                    // handled one ends up with null through the ERROR checks below.
                    if (!sink.statusHandled && state == SinkState.CONNECTED) {
                        dialog = null;
                    }
                    else {
                        if (state == SinkState.CONNECTING) {
                            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this.f());
                            dialogBuilder.title = this.m(app.weltalor.pro.R.string.dialog_sink_state_connecting_title, sink.getName());
                            dialogBuilder.setMessage(app.weltalor.pro.R.string.dialog_sink_state_connecting_message, sink.getName());
                            dialogBuilder.setProgress();
                            // Back or cancel passes the sink to SinkDisconnectCancelListener with
                            // 0, while touches outside the dialog are ignored.
                            dialogBuilder.cancelable = true;
                            dialogBuilder.cancelListener = new SinkDisconnectCancelListener(sink, 0);
                            dialogBuilder.canceledOnTouchOutside = false;
                            dialog = dialogBuilder.show();
                        }
                        else if (state == SinkState.DISCONNECTING) {
                            final MaterialDialog.Builder dialogBuilder4 = new MaterialDialog.Builder(this.f());
                            dialogBuilder4.title = this.m(app.weltalor.pro.R.string.dialog_sink_state_disconnecting_title, sink.getName());
                            dialogBuilder4.setMessage(app.weltalor.pro.R.string.dialog_sink_state_disconnecting_message, sink.getName());
                            dialogBuilder4.setProgress();
                            // Neither back nor a touch outside can close the disconnecting
                            // progress dialog.
                            dialogBuilder4.cancelable = false;
                            dialogBuilder4.canceledOnTouchOutside = false;
                            dialog = dialogBuilder4.show();
                        }
                        else {
                            // Enters unless the sink shows an unhandled ERROR with a wrong
                            // password; inside, an unhandled ERROR without a password problem gets
                            // the error dialog and any other state gets none, for example a
                            // handled ERROR.
                            if (sink.statusHandled || state != SinkState.ERROR || !sink.isPasswordWrong()) {
                                if (!sink.statusHandled && state == SinkState.ERROR && !sink.isPasswordWrong()) {
                                    final MaterialDialog.Builder dialogBuilder5 = new MaterialDialog.Builder(this.f());
                                    dialogBuilder5.setTitle(app.weltalor.pro.R.string.dialog_sink_state_error_title);
                                    dialogBuilder5.setMessage(app.weltalor.pro.R.string.dialog_sink_state_error_message, sink.getName());
                                    // Cancelling the error dialog passes the sink to
                                    // SinkDisconnectCancelListener, with 1 rather than 0.
                                    dialogBuilder5.cancelListener = new SinkDisconnectCancelListener(sink, 1);
                                    dialog = dialogBuilder5.show();
                                    break buildDialog;
                                }
                                dialog = null;
                                break buildDialog;
                            }
                            // Wrong password: tell the user and ask for it again
                            Toast.makeText(this.f(), this.m(app.weltalor.pro.R.string.toast_sink_wrong_password, sink.getName()), Toast.LENGTH_LONG).show();
                            // The password branch of onSinkClicked is taken here only if the sink
                            // is protected and the mic-warning and pairing branches do not match
                            // first.
                            this.onSinkClicked(sink);
                            dialog = null;
                        }
                    }
                }
                // Only the state read above is marked handled, even when no dialog is built; a
                // newer one is left for the next pass.
                if (sink.getState() == state) {
                    sink.statusHandled = true;
                }
                if (dialog == null) {
                    continue;
                }
                // A new dialog for the same key dismisses and replaces the previous one, so each
                // sink keeps at most one entry.
                if (this.sinkDialogs.containsKey(sink.toString())) {
                    ((MaterialDialog)this.sinkDialogs.get(sink.toString())).dismiss();
                    this.sinkDialogs.remove(sink.toString());
                }
                this.sinkDialogs.put(sink.toString(), dialog);
            }
            // The hidden dialogs from the first pass are no longer showing, so they are dismissed
            // and removed here; Iterator.remove deletes entries during iteration without a
            // ConcurrentModificationException, and any exception is logged, not thrown.
            try {
                final Iterator<Map.Entry<String, MaterialDialog>> iterator2 = this.sinkDialogs.entrySet().iterator();
                while (iterator2.hasNext()) {
                    final MaterialDialog storedDialog = iterator2.next().getValue();
                    if (!storedDialog.isShowing()) {
                        storedDialog.dismiss();
                        iterator2.remove();
                    }
                }
            }
            catch (Exception ex) {
                CommonUtils.logException(ex);
            }
        }
    }
    
    /**
     * Chooses the empty-view text from network state, shows exactly one of the two layouts,
     * refills the adapter and then refreshes the battery snackbar, whose condition depends on the
     * sink count.
     */
    public final void updateSinkList() {
        this.emptyRefreshLayout.setEnabled(true);
        int emptyMessage;
        if (!NetworkStateReceiver.isNetworkConnected()) {
            this.emptyRefreshLayout.setEnabled(false);
            emptyMessage = app.weltalor.pro.R.string.no_wifi_connected;
        }
        else {
            emptyMessage = app.weltalor.pro.R.string.no_sinks_available;
        }
        // An IllegalStateException from S() or the empty-view lookup is swallowed, leaving the
        // previous empty text in place.
        try {
            this.S();
            ((TextView)this.j0.getEmptyView()).setText(emptyMessage);
        }
        catch (IllegalStateException ex) {}
        final ArrayList allSinks = SinkManager.getAllSinks();
        // Exactly one of the two layouts is visible.
        if (allSinks.size() > 0) {
            this.listRefreshLayout.setVisibility(View.VISIBLE);
            this.emptyRefreshLayout.setVisibility(View.GONE);
        }
        else {
            this.listRefreshLayout.setVisibility(View.GONE);
            this.emptyRefreshLayout.setVisibility(View.VISIBLE);
        }
        // With notify-on-change off, clear and addAll do not each trigger a redraw; the single
        // notifyDataSetChanged afterwards publishes the new list once.
        this.sinkAdapter.setNotifyOnChange(false);
        final SinkListAdapter sinkAdapter = this.sinkAdapter;
        sinkAdapter.clear();
        sinkAdapter.addAll(allSinks);
        this.sinkAdapter.notifyDataSetChanged();
        this.updateBatterySnackbar();
    }
    
    /**
     * Returns true for each handled menu id and false for any other, so unhandled items go on to
     * other handlers.
     */
    @Override
    public final boolean A(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return false;
            }
            case app.weltalor.pro.R.id.action_rate: {
                // Each of the three buttons gets a q1.a_2 built with the activity and a distinct
                // index, and an any-button listener receives the SessionState.
                final SessionState rate = SessionState.getInstance(WeltaLorApplication.getAppContext());
                final androidx.fragment.app.FragmentActivity activity = this.f();
                final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);
                dialogBuilder.setTitle(app.weltalor.pro.R.string.rate_dialog_title);
                dialogBuilder.setMessage(app.weltalor.pro.R.string.rate_dialog_message);
                dialogBuilder.setPositiveButton(app.weltalor.pro.R.string.rate_dialog_ok);
                dialogBuilder.setNegativeButton(app.weltalor.pro.R.string.rate_dialog_no);
                dialogBuilder.positiveListener = new q1.a_2(activity, 0);
                dialogBuilder.setNegativeButton(app.weltalor.pro.R.string.rate_dialog_no);
                dialogBuilder.negativeListener = new q1.a_2(activity, 1);
                dialogBuilder.neutralListener = new q1.a_2(activity, 2);
                dialogBuilder.anyListener = new l0.b_2(rate);
                dialogBuilder.setNeutralButton(app.weltalor.pro.R.string.rate_dialog_cancel);
                dialogBuilder.show();
                return true;
            }
            case app.weltalor.pro.R.id.action_refresh: {
                this.rescan();
                return true;
            }
            case app.weltalor.pro.R.id.action_clear_blacklist: {
                // Removes every blacklist entry, then broadcasts UPDATED_SINKS, which both
                // listReceiver and policyReceiver filter for, and passes a SCREEN_STATE_CHANGED
                // intent to MediaUtils.sendPackageBroadcast.
                SinkManager.blacklistPrefs.edit().clear().apply();
                final Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
                intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
                WeltaLorApplication.getAppContext().sendBroadcast(intent);
                final Intent intent2 = new Intent("app.weltalor.BROADCAST_ACTION_SCREEN_STATE_CHANGED");
                MediaUtils.sendPackageBroadcast(intent2, intent2);
                return true;
            }
            case app.weltalor.pro.R.id.action_close: {
                ((MainActivity) this.f()).killApp();
                return true;
            }
            case app.weltalor.pro.R.id.action_airplay_add: {
                this.showAddReceiverDialog(null);
                return true;
            }
            case app.weltalor.pro.R.id.action_about: {
                ((MainActivity) this.f()).showAboutDialog();
                return true;
            }
        }
    }
    
    /**
     * Builds a new SinkListAdapter on the application context each time, stores it in sinkAdapter
     * and passes it to U, then calls P().
     */
    @Override
    public final void u(final Bundle bundle) {
        super.u(bundle);
        if (!L) {
            L = true;
            if (this.o() && !this.p()) {
                this.B.m.invalidateOptionsMenu();
            }
        }
        this.U(this.sinkAdapter = new SinkListAdapter(this, this.f().getApplicationContext()));
        this.P();
    }
    
    /**
     * Inflates the menu, then sets which items are visible: rate, refresh only with a network
     * connection, and clear blacklist only when blacklist entries exist.
     */
    @Override
    public final void v(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(app.weltalor.pro.R.menu.fragment_sinks_actions, menu);
        final Boolean cachedResult = LicenseCheckReceiver.cachedResult;
        // rate.daysUntilPrompt is multiplied by 86,400,000 ms per day. With daysUntilPrompt = 3, the install date must be at
        // least 259,200,000 ms old, and the remind timestamp must be at least 86,400,000 ms old.
        final SessionState rate = SessionState.getInstance(WeltaLorApplication.getAppContext());
        // The rate item is offered only once the launch, install, reminder and event thresholds are met
        final boolean shouldShowRate = (rate.context.getSharedPreferences("android_rate_pref_file", 0).getBoolean("android_rate_is_agree_show_dialog", true) && rate.context.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0) >= rate.launchesUntilPrompt && (new Date()).getTime() - rate.context.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) >= rate.daysUntilPrompt * 86400000L && (new Date()).getTime() - rate.context.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_remind_interval", 0L) >= 1L * 86400000L && rate.eventThreshold != -1 && rate.context.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_event_times", 0) > rate.eventThreshold);
        // The rate item stays hidden in the trial, when the license result is null or false on a
        // non-debuggable build, or when the rate checks fail; those also need eventThreshold other
        // than -1 and an event count strictly above it, for example six events for a threshold of
        // 5.
        if (CommonUtils.isTrialVersion() || !(cachedResult != null && cachedResult || WeltaLorApplication.debuggable) || !shouldShowRate) {
            menu.findItem(app.weltalor.pro.R.id.action_rate).setVisible(false);
        }
        else {
            // Even when every check passes, the rate item is hidden while there are no
            // quick-connect sinks.
            menu.findItem(app.weltalor.pro.R.id.action_rate).setVisible(!StreamControlBroadcastReceiver.getQuickConnectSinks().isEmpty());
            if (SinkManager.hasSinkInState(SinkState.CONNECTED)) {
                // MULTIPLY with #ffffff leaves the icon unchanged, while #ff4444 tints it, so the
                // tint marks that some sink is CONNECTED.
                menu.findItem(app.weltalor.pro.R.id.action_rate).getIcon().setColorFilter(Color.parseColor("#ff4444"), PorterDuff.Mode.MULTIPLY);
            }
            else {
                menu.findItem(app.weltalor.pro.R.id.action_rate).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);
            }
        }
        menu.findItem(app.weltalor.pro.R.id.action_refresh).setVisible(NetworkStateReceiver.isNetworkConnected());
        boolean hasBlacklist = true;
        // getAll() returning no entries hides the clear-blacklist item.
        if (SinkManager.blacklistPrefs.getAll().size() <= 0) {
            hasBlacklist = false;
        }
        menu.findItem(app.weltalor.pro.R.id.action_clear_blacklist).setVisible(hasBlacklist);
    }
    
    @Override
    public final View w(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
        // With attachToRoot false, the parent is used only for layout parameters and the inflated
        // view is returned unattached.
        return layoutInflater.inflate(app.weltalor.pro.R.layout.fragment_sinks, viewGroup, false);
    }
    
    /**
     * The empty body replaces the superclass implementation, which is not called.
     */
    @Override
    public final void T() {
    }
    
    @Override
    public final void Q(final boolean value) {
        // The superclass call comes first, so the updates below, which read userVisibleHint, see
        // the new value.
        super.Q(value);
        if (this.o()) {
            this.updateFab();
            this.updateListenerSnackbar();
            this.updateBatterySnackbar();
        }
    }
    
    @Override
    public final void B() {
        // Dialogs are dismissed but stay in sinkDialogs, so C can show them again later.
        N = true;
        final Iterator iterator = this.sinkDialogs.values().iterator();
        while (iterator.hasNext()) {
            final MaterialDialog openDialog = (MaterialDialog)iterator.next();
            if (openDialog.isShowing()) {
                openDialog.dismiss();
            }
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that case is ignored. An exception for listReceiver also skips
        // stateReceiver.
        try {
            this.f().unregisterReceiver(this.listReceiver);
            this.f().unregisterReceiver(this.stateReceiver);
        }
        catch (IllegalArgumentException ex) {}
        try {
            this.f().unregisterReceiver(this.policyReceiver);
        }
        catch (IllegalArgumentException ex2) {}
    }
    
    @Override
    public final void C() {
        // Shows every stored dialog again, registers the three receivers, then refreshes the list,
        // dialogs, snackbars and menu.
        N = true;
        final Iterator iterator = this.sinkDialogs.values().iterator();
        while (iterator.hasNext()) {
            ((MaterialDialog)iterator.next()).show();
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_VOLUME_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_WIFI_STATE_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_STATE_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_AUDIO_SOURCE_CHANGED");
        intentFilter.addAction("eu.weltalor.BROADCAST_ACTION_UPDATE_FRAGMENT");
        // RECEIVER_NOT_EXPORTED limits these receivers to the app's own broadcasts.
        this.f().registerReceiver(this.listReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        this.f().registerReceiver(this.stateReceiver, new IntentFilter("app.weltalor.BROADCAST_ACTION_STATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
        final IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("android.app.action.NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED");
        intentFilter2.addAction("app.weltalor.services.BROADCAST_ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED");
        intentFilter2.addAction("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
        // Exported, as the policy receiver also listens for the system's
        // NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED broadcast.
        this.f().registerReceiver(this.policyReceiver, intentFilter2, Context.RECEIVER_EXPORTED);
        // updateSinkList already refreshes the battery snackbar; the extra call below reuses it
        // while it is shown or queued.
        this.updateSinkList();
        this.updateSinkDialogs();
        this.updateListenerSnackbar();
        this.updateBatterySnackbar();
        // Asks for the options menu to be rebuilt so the rate, refresh and blacklist items reflect
        // the state just read.
        this.f().invalidateOptionsMenu();
    }
    
    @Override
    public final void G() {
        // Finds both refresh layouts, which rescan and updateSinkList need, styles them, updates
        // the floating button and, on a trial build, shows the trial dialog.
        this.S();
        ((TextView)this.j0.getEmptyView()).setMovementMethod(new ScrollingMovementMethod());
        this.listRefreshLayout = this.P.findViewById(app.weltalor.pro.R.id.swipeRefreshLayout_listView);
        this.emptyRefreshLayout = this.P.findViewById(app.weltalor.pro.R.id.swipeRefreshLayout_emptyView);
        this.styleRefreshLayout(this.listRefreshLayout);
        this.styleRefreshLayout(this.emptyRefreshLayout);
        this.updateFab();
        if (CommonUtils.isTrialVersion()) {
            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this.f());
            dialogBuilder.setTitle(app.weltalor.pro.R.string.trial_title);
            dialogBuilder.setMessage(app.weltalor.pro.R.string.trial_message);
            dialogBuilder.setPositiveButton(app.weltalor.pro.R.string.trial_positive);
            dialogBuilder.setNeutralButton(app.weltalor.pro.R.string.trial_neutral);
            dialogBuilder.positiveListener = new g0.OpenStorePageListener(9);
            dialogBuilder.neutralListener = new TrialDialogListener(this, 0);
            dialogBuilder.stackButtons = true;
            dialogBuilder.dismissOnNavigate = false;
            // With cancelable and canceledOnTouchOutside both false, neither back nor a touch
            // outside closes the trial dialog.
            dialogBuilder.cancelable = false;
            dialogBuilder.canceledOnTouchOutside = false;
            dialogBuilder.show();
        }
    }
}
