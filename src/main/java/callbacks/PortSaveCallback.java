package callbacks;

import android.widget.EditText;

import app.weltalor.WeltaLorApplication;
import app.weltalor.fragments2.PreferencesFragment;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Positive button of the HTTP port dialog: stores a valid port as http_sink_port (read by
 * HttpSink.connect) and shows the new value.
 */
public final class PortSaveCallback implements MaterialDialog.SingleButtonCallback {
    public final PreferencesFragment fragment;
    public final boolean[] valid;
    public final EditText portEdit;

    public PortSaveCallback(PreferencesFragment fragment, boolean[] valid, EditText portEdit) {
        this.fragment = fragment;
        this.valid = valid;
        this.portEdit = portEdit;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        if (!this.valid[0]) {
            return;
        }
        WeltaLorApplication.preferences.edit().putInt("http_sink_port", Integer.parseInt(this.portEdit.getText().toString())).apply();
        this.fragment.setupHttpSinkPort();
    }
}
