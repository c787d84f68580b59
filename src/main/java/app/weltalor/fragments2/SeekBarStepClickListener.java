/*
 * Click listener that moves a DiscreteSeekBar's progress one step down or up, as chosen by the
 * mode given at construction.
 */
package app.weltalor.fragments2;

import android.view.View;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public final class SeekBarStepClickListener implements View.OnClickListener {
	public final int mode;
	public final DiscreteSeekBar seekBar;

	public SeekBarStepClickListener(DiscreteSeekBar seekBar, int mode) {
		this.mode = mode;
		this.seekBar = seekBar;
	}

	@Override
	public final void onClick(View v) {
		// Modes 0, 2 and 4 subtract 1. Modes 1 and 3, and every other value, add 1.
		switch (this.mode) {
			case 0:
				this.seekBar.setProgress(this.seekBar.getProgress() - 1);
				return;
			case 1:
				this.seekBar.setProgress(this.seekBar.getProgress() + 1);
				return;
			case 2:
				this.seekBar.setProgress(this.seekBar.getProgress() - 1);
				return;
			case 3:
				this.seekBar.setProgress(this.seekBar.getProgress() + 1);
				return;
			case 4:
				this.seekBar.setProgress(this.seekBar.getProgress() - 1);
				return;
			default:
				this.seekBar.setProgress(this.seekBar.getProgress() + 1);
				return;
		}
	}
}
