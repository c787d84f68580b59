/*
 * Saves the buffer-time dialog's slider position when the positive button is clicked. The
 * progress, in tenths of a second, is stored as a float in seconds under the given key. The
 * summary text view then shows the same value, formatted and followed by "s".
 */
package app.weltalor.fragments2;

import android.content.SharedPreferences;
import android.widget.TextView;

import app.weltalor.WeltaLorApplication;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.NumberFormat;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public final class BufferTimeSaveCallback implements MaterialDialog.SingleButtonCallback {
    public final DiscreteSeekBar seekBar;
    public final String key;
    public final TextView valueView;
    public final NumberFormat numberFormat;

    public BufferTimeSaveCallback(DiscreteSeekBar discreteSeekBar, String key, TextView textView, NumberFormat numberFormat) {
        this.seekBar = discreteSeekBar;
        this.key = key;
        this.valueView = textView;
        this.numberFormat = numberFormat;
    }

    @Override // com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback
    public final void onButtonClick(MaterialDialog event) {
        // Converts tenths to seconds: progress 23 becomes 2.3f, and 50 becomes 5.0f.
        float progress = ((float) this.seekBar.getProgress()) / 10.0f;
        SharedPreferences.Editor edit = WeltaLorApplication.preferences.edit();
        edit.putFloat(this.key, progress);
        // apply() writes to disk asynchronously, so the label update below runs without waiting
        // for the write.
        edit.apply();
        this.valueView.setText(this.numberFormat.format((double) progress) + "s");
    }
}
