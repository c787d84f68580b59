/*
 * Validates one EditText of a three-field dialog after each edit, by mode. Mode 0 requires
 * non-blank text, mode 1 requires a dotted IPv4 address that InetAddress accepts, and any other
 * mode requires an integer port from 1 to 65535. The result is written to the valid array, an
 * error is set on or cleared from the field, and the dialog's positive button is enabled only
 * while this flag and both sibling flags are true. Each watcher writes only its own flag, so the
 * button can turn on only after every field's flag has become true.
 */
package app.weltalor.fragments2;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

import app.weltalor.pro.R;

import com.afollestad.materialdialogs.MaterialDialog;
import java.net.InetAddress;

public final class ValidationTextWatcher implements TextWatcher {
    public final int mode;
    public final SinksFragment fragment;
    public final EditText editText;
    /**
     * A one-element holder, written at index 0 by this watcher and seen by any other holder of the
     * same array.
     */
    public final boolean[] valid;
    public final MaterialDialog dialog;
    /**
     * Sibling flags are only read here, never written.
     */
    public final boolean[] firstSiblingValid;
    public final boolean[] secondSiblingValid;

    public ValidationTextWatcher(final SinksFragment fragment, final boolean[] valid, final EditText view, final MaterialDialog dialog, final boolean[] firstSiblingValid, final boolean[] secondSiblingValid, final int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.valid = valid;
        this.editText = view;
        this.dialog = dialog;
        this.firstSiblingValid = firstSiblingValid;
        this.secondSiblingValid = secondSiblingValid;
    }

    @Override
    public void beforeTextChanged (final CharSequence s, final int start, final int count, final int after) {}

    @Override
    public void onTextChanged (final CharSequence s, final int start, final int before, final int count) {}

    @Override
    public void afterTextChanged (final Editable s) {
        switch (this.mode) {
            case 0:
                // The flag is cleared first, so every failing branch leaves it false without
                // setting it again.
                this.valid[0] = false;

                // trim() makes whitespace-only input count as empty; for example, "   " fails.
                if (this.editText.getText().toString().trim().length() == 0) {
                    this.editText.setError(this.fragment.l(R.string.error_not_empty));
                } else {
                    this.valid[0] = true;
                    this.editText.setError(null);
                }
                // The double negation reduces to valid && firstSibling && secondSibling; each mode
                // uses the same rule with its operands in a different order.
                this.dialog.positiveButton.setEnabled(!(!this.valid[0] || !this.firstSiblingValid[0] || !this.secondSiblingValid[0]));
                return;

            case 1:
                this.valid[0] = false;

                if (this.editText.getText().toString().trim().length() == 0) {
                    this.editText.setError(this.fragment.l(R.string.error_not_empty));
                } else if (!Patterns.IP_ADDRESS.matcher(this.editText.getText().toString()).matches()) {
                    this.editText.setError(this.fragment.l(R.string.error_not_ipv4));
                } else {
                    try {
                        // For a literal IP address, getByName only checks its form and does no
                        // name lookup, so after the regex passes no network access is made.
                        InetAddress.getByName(this.editText.getText().toString()); // Throws UnknownHostException

                        /*
                         * If we get here, the address is valid
                         */
                        this.editText.setError(null);
                        this.valid[0] = true;
                    } catch (final Exception exception) { // UnknownHostException
                        this.editText.setError(this.fragment.l(R.string.error_not_valid_port));
                    }
                }
                this.dialog.positiveButton.setEnabled(!(!this.firstSiblingValid[0] || !this.valid[0] || !this.secondSiblingValid[0]));
                return;

            default:
                this.valid[0] = false;

                if (this.editText.getText().toString().trim().length() == 0) {
                    this.editText.setError(this.fragment.l(R.string.error_not_empty));
                } else {
                    boolean valid;
                    int port;
                    try {
                        // parseInt does not trim, so " 80" passes the blank check but fails here.
                        // "99999999999" overflows int and is caught the same way.
                        port = Integer.parseInt(this.editText.getText().toString()); // Throws NumberFormatException
                        valid = true;
                    } catch (final NumberFormatException exception) {
                        port = 0;
                        valid = false;
                    }

                    // A failed parse leaves port at 0, which the range check also rejects. The
                    // bounds give 0 and 65536 as rejected, 1 and 65535 as accepted, and "-1" fails
                    // after parsing.
                    if (!valid || port < 1 || port > 65535) { // Ports are 16bit long
                        this.editText.setError(this.fragment.l(R.string.error_not_valid_port));
                    } else {
                        this.valid[0] = true;
                        this.editText.setError(null);
                    }
                }
                this.dialog.positiveButton.setEnabled(!(!this.firstSiblingValid[0] || !this.secondSiblingValid[0] || !this.valid[0]));
        }
    }
}
