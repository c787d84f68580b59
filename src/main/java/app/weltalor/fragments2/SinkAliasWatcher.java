/*
 * Dialog input callback that copies the field's text into the holder's sink as its alias on every
 * change.
 */
package app.weltalor.fragments2;

import android.text.Editable;

import app.weltalor.sinks.AudioSink;
import app.crash.report.SinkHolder;
import com.afollestad.materialdialogs.MaterialDialog;

public final class SinkAliasWatcher implements MaterialDialog.InputCallback {
	public final SinkHolder host;

	public SinkAliasWatcher(SinkHolder host) {
		this.host = host;
	}

    @Override
    public final void onTextChanged(Editable s)
    {
        ((AudioSink) host.sink).setAlias(s.toString());
    }
}
