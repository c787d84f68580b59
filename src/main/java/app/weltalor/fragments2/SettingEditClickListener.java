/*
 * Opens one of two settings edit dialogs for a PreferencesFragment, prefilled with initialValue.
 * Mode 0 opens a text input for the default track name; any other mode opens a custom view for the
 * HTTP sink port. Results go to callback objects built around the fragment.
 */
package app.weltalor.fragments2;

import android.view.View;
import android.widget.EditText;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import callbacks.PortSaveCallback;
import com.afollestad.materialdialogs.MaterialDialog;

public final class SettingEditClickListener implements View.OnClickListener {
	public final int mode;
    public final PreferencesFragment owner;
    public final String initialValue;

	public SettingEditClickListener(PreferencesFragment owner, String initialValue, int mode) {
		this.mode = mode;
        this.owner = owner;
		this.initialValue = initialValue;
	}

    @Override
    public final void onClick(View view)
    {
        switch (this.mode)
        {
        case 0:
            MaterialDialog.Builder nameDialog = new MaterialDialog.Builder(owner.requireContext());
            nameDialog.setTitle(R.string.dialog_default_track_name_title);
            // Input length is 0 to 50. The hint is the app name, and SettingsDialogCallbacks is
            // passed as the input callback.
            nameDialog.setInputRange(0, 50);
            String hint = WeltaLorApplication.getAppContext().getString(R.string.app_name);
            String prefill = initialValue;
            SettingsDialogCallbacks callbacks = new SettingsDialogCallbacks(owner);
            nameDialog.setInput(hint, prefill, callbacks);
            nameDialog.show();
            return;
        default:
            view = View.inflate(owner.getContext(), R.layout.dialog_edit_http_sink_port, null);
            EditText editText = (EditText)view.findViewById(R.id.port);
            editText.setText(initialValue);
            MaterialDialog.Builder portDialog = new MaterialDialog.Builder(owner.getContext());
            portDialog.setTitle(R.string.title_http_sink_port_setting);
            portDialog.setView(view, false);
            portDialog.setPositiveButton(R.string.dialog_ok);
            portDialog.setNegativeButton(R.string.dialog_cancel);
            // A one-element array gives the save callback and the text watcher one shared,
            // changeable flag, starting as true. The watcher also gets the dialog returned by
            // show.
            boolean state[] = new boolean[1];
            state[0] = true;
            portDialog.positiveListener = new PortSaveCallback(owner, state, editText);
            editText.addTextChangedListener(new PortTextWatcher(owner, state, editText, portDialog.show()));
            return;
        }
    }
}
