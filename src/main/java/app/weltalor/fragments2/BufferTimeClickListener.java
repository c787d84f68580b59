/*
 * Opens a dialog for editing a buffer-time preference, stored as a float in seconds under a key
 * the caller supplies. The slider works in tenths of a second, so the stored value is multiplied
 * by ten to position it, and BufferTimeSaveCallback divides by ten on save. Only the positive
 * button's callback writes the preference and refreshes the summary text view, so the preference
 * is not written until that button is clicked.
 */
package app.weltalor.fragments2;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.support.ClickHoldListener;

import com.afollestad.materialdialogs.MaterialDialog;
import java.text.NumberFormat;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public final class BufferTimeClickListener implements View.OnClickListener {
    public final PreferencesFragment fragment;
    public final NumberFormat numberFormat;
    public final String key;
    public final TextView summaryView;

    public BufferTimeClickListener(PreferencesFragment preferencesFragment, NumberFormat numberFormat, String key, TextView textView) {
        this.fragment = preferencesFragment;
        this.numberFormat = numberFormat;
        this.key = key;
        this.summaryView = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Fragment fragment = this.fragment;
        NumberFormat numberFormat = this.numberFormat;
        String key = this.key;
        View inflate = View.inflate(fragment.f(), R.layout.dialog_buffer_time, null);
        TextView textView = (TextView) inflate.findViewById(R.id.buffer_time_current_value);
        // When the key is unset, the default of 2.0 seconds is shown. The label is the formatter's
        // output followed by "s".
        textView.setText(numberFormat.format((double) WeltaLorApplication.preferences.getFloat(key, 2.0f)) + "s");
        DiscreteSeekBar discreteSeekBar = (DiscreteSeekBar) inflate.findViewById(R.id.buffer_time_seekbar);
        discreteSeekBar.setIndicatorPopupEnabled(false);
        // A max of 50 tenths means the slider reaches at most 5.0 seconds.
        discreteSeekBar.setMax(50);
        // Seconds are converted to tenths with truncation. A stored 2.35 gives about 23.5, which
        // is cast to 23, so the slider starts at 2.3 seconds.
        discreteSeekBar.setProgress((int) (WeltaLorApplication.preferences.getFloat(key, 2.0f) * 10.0f));
        // Its fields are set directly, with no constructor. It gets action code 0 and the same
        // value label and formatter used above, and is then attached to the slider.
        SeekBarProgressListener listener = new SeekBarProgressListener();
        listener.fragment = fragment;
        listener.action = 0;
        listener.valueView = textView;
        listener.numberFormat = numberFormat;
        discreteSeekBar.setOnProgressChangeListener(listener);
        ((Button) inflate.findViewById(R.id.button_decrease)).setOnTouchListener(new ClickHoldListener(new SeekBarStepClickListener(discreteSeekBar, 2)));
        ((Button) inflate.findViewById(R.id.button_increase)).setOnTouchListener(new ClickHoldListener(new SeekBarStepClickListener(discreteSeekBar, 3)));
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(fragment.f());
        dialog.setTitle(R.string.title_option_buffer_time);
        dialog.setView(inflate, false);
        dialog.setPositiveButton(R.string.dialog_ok);
        dialog.setNegativeButton(R.string.dialog_cancel);
        // The callback holds the slider itself, so the save reads the slider's progress at click
        // time rather than a value captured now.
        dialog.positiveListener = new BufferTimeSaveCallback(discreteSeekBar, key, this.summaryView, numberFormat);
        dialog.show();
    }
}
