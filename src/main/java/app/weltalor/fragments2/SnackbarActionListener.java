/*
 * Handles a click for SinksFragment by mode. Mode 0 opens a dialog about enabling the listener,
 * whose positive button runs TrialDialogListener mode 1. Any other mode clears the
 * hideBatteryOptimizations flag and opens a battery dialog with three buttons, two of which share
 * one fragment-update intent.
 */
package app.weltalor.fragments2;

import android.content.Intent;
import android.view.View;

import app.weltalor.WeltaLorApplication;
import app.weltalor.activities.MainActivity;
import app.weltalor.pro.R;
import com.afollestad.materialdialogs.MaterialDialog;
import handlers.ButtonHandler;
import intents.ActivityIntentCallback;
import intents.IntentCallback;

public final class SnackbarActionListener implements View.OnClickListener {
    public final int mode;
    public final SinksFragment fragment;

    public SnackbarActionListener(final SinksFragment fragment, final int mode) {
        super();
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onClick (final View view) {
        final SinksFragment sinksFragment;
        final MainActivity mainActivity;

        switch (this.mode) {
            case 0:
                sinksFragment = this.fragment;
                final MaterialDialog.Builder builder = new MaterialDialog.Builder(sinksFragment.i());
                builder.setTitle(R.string.snackbar_enable_listener_title);
                builder.setMessage(R.string.snackbar_enable_listener_text);
                builder.setPositiveButton(R.string.snackbar_enable_listener_positive);
                builder.setNegativeButton(R.string.snackbar_enable_listener_negative);
                // Only the positive button is given a listener; the negative button is shown with
                // none assigned.
                builder.positiveListener = new TrialDialogListener(this.fragment, 1);
                builder.show();
                break;

            default:
                // Global battery optimizations
                sinksFragment = this.fragment;
                // The object from f() must be a MainActivity, or this cast throws
                // ClassCastException.
                mainActivity = (MainActivity) sinksFragment.f();

                // commit() writes synchronously, so the flag is stored before the dialog is built.
                WeltaLorApplication.preferences.edit().putBoolean("hideBatteryOptimizations", false).commit();
                // This one intent, limited to this app's package, goes to both the negative
                // IntentCallback mode 1 and the positive ActivityIntentCallback mode 0.
                final Intent intent = new Intent("eu.weltalor.BROADCAST_ACTION_UPDATE_FRAGMENT");
                intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());

                final MaterialDialog.Builder globalBatteryDialogBuilder = new MaterialDialog.Builder(mainActivity);
                globalBatteryDialogBuilder.setTitle(R.string.dialog_battery_title);
                globalBatteryDialogBuilder.setMessage(R.string.dialog_battery_description);
                globalBatteryDialogBuilder.setPositiveButton(R.string.dialog_battery_ok);
                globalBatteryDialogBuilder.setNeutralButton(R.string.dialog_battery_cancel);
                globalBatteryDialogBuilder.setNegativeButton(R.string.dialog_battery_ignore);
                globalBatteryDialogBuilder.negativeListener = new IntentCallback(intent, 1);
                // The neutral button uses ButtonHandler mode 7 and does not get the intent.
                globalBatteryDialogBuilder.neutralListener = new ButtonHandler(7);
                globalBatteryDialogBuilder.positiveListener = new ActivityIntentCallback(mainActivity, 0, intent);
                globalBatteryDialogBuilder.show();
        }
    }
}
