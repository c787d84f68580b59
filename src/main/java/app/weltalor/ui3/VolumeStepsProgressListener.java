package app.weltalor.ui3;

import android.widget.TextView;

import app.weltalor.fragments2.PreferencesFragment;
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar.OnProgressChangeListener;

/**
 * The progress listener of the volume-steps seek bar (kind 1, the only role the app creates).
 */
public final class VolumeStepsProgressListener implements OnProgressChangeListener {

    // Selects which role this instance plays (set by the constructor used).
    public final int kind;
    public final Object target;
    public int extra;
    public Object source;

    /**
     * kind 1 shows a percentage. extra is fixed at 1, so the shown value is one above the
     * argument.
     */
    public VolumeStepsProgressListener(PreferencesFragment preferencesFragment, TextView textView) {
        this.kind = 1;
        this.source = preferencesFragment;
        this.extra = 1;
        this.target = textView;
    }

    @Override
    public final void onAttach() {
    }

    @Override
    public final void onDetach() {
    }

    @Override // org.adw.library.widgets.discreteseekbar.OnProgressChangeListener
    public final void setPercentText(int progress) {
        ((TextView) this.target).setText((progress + this.extra) + "%");
    }
}
