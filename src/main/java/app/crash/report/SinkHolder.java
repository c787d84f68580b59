package app.crash.report;

import android.view.View;

import app.weltalor.fragments2.SinksFragment;
import app.weltalor.sinks.AudioSink;

/**
 * The sink shown in one row of the sinks list, with the page it belongs to; the row's click and its
 * options dialog read both from here.
 */
public final class SinkHolder implements View.OnClickListener {
    public AudioSink sink;
    public final SinksFragment fragment;

    public SinkHolder(SinksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.onSinkClicked(this.sink);
    }
}
