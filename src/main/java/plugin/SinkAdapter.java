/*
 * An ArrayAdapter over AudioSink objects that uses the platform spinner layouts for the closed
 * view and the drop-down rows.
 */
package plugin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.weltalor.sinks.AudioSink;

import java.util.List;

/**
 * Device list of the Tasker action editor: shows each sink's name; the spinner's selected item is
 * the AudioSink itself.
 */
public final class SinkAdapter extends ArrayAdapter<AudioSink> {
    public SinkAdapter(Context context, List<AudioSink> sinks) {
        super(context, android.R.layout.simple_spinner_item, sinks);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter fills the text with the item's toString; setText then replaces it with the
        // sink's name, and the drop-down path below does the same.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
