// Stand-in for org.adw.library:discreteseekbar's DiscreteSeekBar (not on Maven Central): a platform
// SeekBar whose progress listener is an OnProgressChangeListener; no indicator popup.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {
    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorPopupEnabled(boolean enabled) {
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.setPercentText(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onAttach();
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onDetach();
            }
        });
    }

    // Stand-in for DiscreteSeekBar.OnProgressChangeListener (discreteseekbar, not served) with the method
    // names the app's code uses: start tracking, stop tracking, progress changed.
    public interface OnProgressChangeListener {
        void onAttach();

        void onDetach();

        void setPercentText(int value);
    }
}
