/*
 * Checks a port number typed into a dialog's field after each edit. The dialog's positive button
 * is enabled only when the text is a whole number from 0 to 65535. The verdict is also written
 * into slot 0 of a boolean array shared with whoever created the watcher, so that code can read
 * the latest result. The two other TextWatcher methods do nothing.
 */
package app.weltalor.fragments2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.weltalor.pro.R;
import com.afollestad.materialdialogs.MaterialDialog;

public final class PortTextWatcher implements TextWatcher {
    public final PreferencesFragment fragment;
    public final boolean[] validFlags;
    public final EditText portEdit;
    public final MaterialDialog dialog;

    public PortTextWatcher(PreferencesFragment preferencesFragment, boolean[] validFlags, EditText editText, MaterialDialog dialog) {
        this.fragment = preferencesFragment;
        this.validFlags = validFlags;
        this.portEdit = editText;
        this.dialog = dialog;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        // The flag is reset first, so every path that misses the success branch leaves it false.
        this.validFlags[0] = false;
        EditText editText = this.portEdit;
        int port = 0;
        // Text made only of whitespace counts as empty and gets the not-empty error.
        if (editText.getText().toString().trim().length() == 0) {
            editText.setError(this.fragment.getString(R.string.error_not_empty));
        } else {
            boolean parsed = true;
            try {
                // The untrimmed text is parsed, so input such as " 80" throws here and is reported
                // as an invalid port.
                port = Integer.parseInt(editText.getText().toString());
            } catch (NumberFormatException unused) {
                parsed = false;
            }
            // In effect the test is "parsed and within 0..65535 inclusive": "8080" passes, while
            // "70000" or "abc" gets the invalid-port error.
            if ((!parsed || (port >= 0 && port <= 65535)) && parsed) {
                this.validFlags[0] = true;
                editText.setError(null);
            } else {
                editText.setError(this.fragment.getString(R.string.error_not_valid_port));
            }
        }
        // The button state always matches the flag just computed.
        this.dialog.positiveButton.setEnabled(this.validFlags[0]);
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
