/*
 * Dialog button callback that turns the seek bar's position into a stored step count and echoes it
 * into the label passed in.
 */
package actions;

import android.content.SharedPreferences;
import android.widget.TextView;

import app.weltalor.WeltaLorApplication;

import com.afollestad.materialdialogs.MaterialDialog;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Positive button of the volume-steps dialog (kind 2): stores progress + 1 as volume_steps and shows
 * it as "N%".
 */
public final class VolumeStepsSaveCallback implements MaterialDialog.SingleButtonCallback {
    public final DiscreteSeekBar seekBar;
    public final int kind;
    public final TextView valueView;

    public VolumeStepsSaveCallback(DiscreteSeekBar seekBar, int kind, TextView valueView) {
        this.seekBar = seekBar;
        this.kind = kind;
        this.valueView = valueView;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        // Progress counts from zero, so one is added: a progress of 0 stores 1 and a progress of 4
        // stores 5 and shows "5%".
        int steps = this.seekBar.getProgress() + 1;
        SharedPreferences.Editor edit = WeltaLorApplication.preferences.edit();
        edit.putInt("volume_steps", steps);
        // apply writes in the background, so the label is updated without waiting for the write.
        edit.apply();
        this.valueView.setText(steps + "%");
    }
}
