/*
 * Serves several settings actions, chosen by mode, casting target and extra to the types each mode
 * needs. Mode 0 opens a volume steps dialog; 1 saves a checkbox state; 2 launches the fragment's
 * activity result launcher; 3 toggles a checkable view. Any other mode runs a snackbar action and
 * dismisses the bar. A mismatched target or extra throws ClassCastException.
 */
package app.weltalor.fragments2;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import actions.VolumeStepsSaveCallback;
import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.support.ClickHoldListener;
import app.weltalor.ui3.VolumeStepsProgressListener;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import com.google.android.material.snackbar.Snackbar;
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public final class SettingsClickListener implements View.OnClickListener
{
    public final int mode;
    public final Object target;
    public final Object extra;

    public SettingsClickListener(Object target, int mode, Object extra)
    {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view)
    {
        switch (mode)
        {
        case 0:
        {
            PreferencesFragment fragment = (PreferencesFragment) target;
            TextView valueView = (TextView) extra;
            // Reuses the buffer time dialog layout, replacing its description with the volume
            // steps text.
            View dialogView = View.inflate(fragment.getContext(), R.layout.dialog_buffer_time, null);
            ((TextView)dialogView.findViewById(R.id.buffer_time_description)).setText(R.string.text_option_volume_steps);
            TextView currentValue = (TextView)dialogView.findViewById(R.id.buffer_time_current_value);
            currentValue.setText(WeltaLorApplication.preferences.getInt("volume_steps", 5) + "%");
            DiscreteSeekBar seekBar = (DiscreteSeekBar)dialogView.findViewById(R.id.buffer_time_seekbar);
            seekBar.setIndicatorPopupEnabled(false);
            // Progress 0 to 9 stands for a stored volume_steps value one higher, so the default 5
            // starts the bar at 4.
            seekBar.setMax(9);
            seekBar.setProgress(WeltaLorApplication.preferences.getInt("volume_steps", 5) -1);
            // Each button below wraps a one-step SeekBarStepClickListener, mode 4 down and mode 5
            // up, in a ClickHoldListener.
            seekBar.setOnProgressChangeListener(new VolumeStepsProgressListener(fragment, currentValue));
            ((Button)dialogView.findViewById(R.id.button_decrease)).setOnTouchListener(new ClickHoldListener(new SeekBarStepClickListener(seekBar, 4)));
            ((Button)dialogView.findViewById(R.id.button_increase)).setOnTouchListener(new ClickHoldListener(new SeekBarStepClickListener(seekBar, 5)));
            MaterialDialog.Builder builder = new MaterialDialog.Builder(fragment.getContext());
            builder.setTitle(R.string.title_option_volume_steps);
            builder.setView(dialogView, false);
            builder.setPositiveButton(R.string.dialog_ok);
            builder.setNegativeButton(R.string.dialog_cancel);
            // The value is saved only on the positive button, through VolumeStepsSaveCallback with
            // the bar and the row's value view.
            builder.positiveListener = new VolumeStepsSaveCallback(seekBar, 2, valueView);
            builder.show();
            return;
        }

        case 1:
        {
            String key = (String) target;
            View.OnClickListener listener = (View.OnClickListener) extra;
            SharedPreferences.Editor editor = WeltaLorApplication.preferences.edit();
            // The clicked view itself must be a CheckedTextView. Its state is stored under the key
            // in target and applied asynchronously before the optional listener runs.
            editor.putBoolean(key, ((CheckedTextView) view).isChecked());
            editor.apply();
            if (listener != null)
            {
                listener.onClick(view);
            }
            return;
        }

        case 2:
        {
            PreferencesFragment fragment = (PreferencesFragment) target;
            Uri uri = (Uri) extra;
            // A null extra is replaced with Uri.EMPTY, so the launcher always gets a non-null Uri.
            fragment.activityResultLauncher.launch(uri == null ? Uri.EMPTY : uri);
            return;
        }

        case 3:
        {
            CheckedTextView checkedView = (CheckedTextView) target;
            View.OnClickListener listener = (View.OnClickListener) extra;
            // Toggles the target rather than the clicked view, then hands the click to the
            // optional listener.
            checkedView.toggle();
            if (listener != null)
            {
                listener.onClick(view);
            }
            return;
        }

        default:
        {
            BaseTransientBottomBar noticeBar = (Snackbar) target;
            View.OnClickListener listener = (View.OnClickListener) extra;
            // Here the listener is required. After it runs, the snackbar is dismissed with event
            // code 1.
            listener.onClick(view);
            noticeBar.dispatchDismiss(1);
            return;
        }
        }
    }
}
