// Stand-in for org.adw.library:discreteseekbar's DiscreteSeekBar (not on Maven Central): a platform
// SeekBar whose progress listener is widget.StatefulColor; no indicator popup.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import widget.StatefulColor;

public class DiscreteSeekBar extends SeekBar {
    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorPopupEnabled(boolean enabled) {
    }

    public void setOnProgressChangeListener(final StatefulColor listener) {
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
}
