package app.weltalor.fragments2;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar.OnProgressChangeListener;

/**
 * Progress listener of the buffer-time seek bar (action 0): shows progress / 10 as seconds, e.g.
 * "2.00s".
 */
public final class SeekBarProgressListener implements OnProgressChangeListener {
    public Fragment fragment;
    public int action;
    public TextView valueView;
    public NumberFormat numberFormat;

    public SeekBarProgressListener() {
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void setPercentText(int value) {
        this.valueView.setText(this.numberFormat.format(value / 10.0f) + "s");
    }
}
