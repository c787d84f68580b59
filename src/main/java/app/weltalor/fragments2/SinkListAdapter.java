package app.weltalor.fragments2;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.crash.report.SinkHolder;
import app.weltalor.pro.R;
import app.weltalor.connection.DiscovererMap;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkState;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Rows of the sinks page: the sink's icon and state line drawn in its state's style, and its name.
 * Tapping a row connects or disconnects the sink; its options button opens a dialog to rename (alias),
 * blacklist or, for a sink added by hand, remove it.
 */
public final class SinkListAdapter extends ArrayAdapter<AudioSink> {
    /** The sink-state styles, whose sink_state_color colours the state line. */
    public static final DiscovererMap STATE_STYLES = new DiscovererMap(1);
    public final SinksFragment fragment;

    public SinkListAdapter(SinksFragment fragment, Context context) {
        super(context, R.layout.list_item_sink);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_item_sink, parent, false);
        SinkHolder holder = (SinkHolder) row.getTag();
        if (holder == null) {
            holder = new SinkHolder(this.fragment);
            row.setTag(holder);
            row.setOnClickListener(holder);
        }
        AudioSink sink = getItem(position);
        holder.sink = sink;
        final SinkState state = sink.getState();
        ((ImageView) row.findViewById(R.id.sink_icon)).setImageDrawable(sink.getDrawable());
        ((TextView) row.findViewById(R.id.sink_name)).setText(sink.getName());
        TextView stateView = (TextView) row.findViewById(R.id.sink_state);
        stateView.setText(getContext().getResources().getStringArray(R.array.sink_states)[state.ordinal()]);
        TypedArray colors = getContext().obtainStyledAttributes((Integer) STATE_STYLES.get(state), new int[] { R.attr.sink_state_color });
        stateView.setTextColor(colors.getColor(0, stateView.getCurrentTextColor()));
        colors.recycle();
        final SinkHolder rowHolder = holder;
        row.findViewById(R.id.sink_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptions(rowHolder, view);
            }
        });
        return row;
    }

    public void showOptions(SinkHolder holder, View view) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this.fragment.i());
        builder.title = holder.sink.getName();
        builder.setMessage(R.string.dialog_sink_options_message);
        builder.setInput(holder.sink.getName(), holder.sink.getName(), new SinkAliasWatcher(holder));
        builder.setPositiveButton(R.string.dialog_sink_options_rename);
        builder.setNegativeButton(R.string.dialog_sink_options_blacklist);
        builder.negativeListener = new SinkActionListener(holder, view, 0);
        if (holder.sink.isVirtual()) {
            builder.setNeutralButton(R.string.dialog_sink_options_remove);
            builder.neutralListener = new SinkActionListener(holder, view, 1);
        }
        builder.show();
    }
}
