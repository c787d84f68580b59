package plugin;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Shows the controls the chosen Tasker action needs (positions of tasker_actions): a device for
 * connect (0), disconnect (1) and volume (3); the volume only for volume (3).
 */
public final class TaskerActionListener implements AdapterView.OnItemSelectedListener {
    public final LinearLayout sinkSelection;
    public final DiscreteSeekBar volume;

    public TaskerActionListener(LinearLayout sinkSelection, DiscreteSeekBar volume) {
        this.sinkSelection = sinkSelection;
        this.volume = volume;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        sinkSelection.setVisibility(position == 0 || position == 1 || position == 3 ? View.VISIBLE : View.GONE);
        volume.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
