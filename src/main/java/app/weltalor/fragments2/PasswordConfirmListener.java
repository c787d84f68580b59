/*
 * Acts as both the button callback and the input callback of a MaterialDialog for a single sink,
 * and each path ends by handing the sink back to SinksFragment.onSinkClicked. The button path
 * first stores "hasConfirmedMicActive" as true in the app preferences. The input path first sets
 * the entered text as the sink's password.
 */
package app.weltalor.fragments2;

import android.content.SharedPreferences;
import android.text.Editable;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.AudioSink;
import com.afollestad.materialdialogs.MaterialDialog;

public final class PasswordConfirmListener implements MaterialDialog.SingleButtonCallback, MaterialDialog.InputCallback {

    public final SinksFragment fragment;
    public final AudioSink sink;

    public PasswordConfirmListener(final SinksFragment fragment, final AudioSink audioSink) {
        super();
        this.fragment = fragment;
        this.sink = audioSink;
    }

    @Override
    public void onButtonClick(final MaterialDialog dialog) {
        final SharedPreferences.Editor editor;
        final SinksFragment fragment;

        fragment = this.fragment;
        // apply() updates the in-memory preferences at once, so anything reading the flag during
        // onSinkClicked already sees true.
        editor = WeltaLorApplication.preferences.edit();
        editor.putBoolean("hasConfirmedMicActive", true);
        editor.apply();

        fragment.onSinkClicked(this.sink);
    }

    @Override
    public void onTextChanged(final Editable editable) {
        final String password;
        final SinksFragment fragment;

        fragment = this.fragment;
        // Any text, including an empty string, is set as the password before the click is
        // repeated.
        password = editable.toString();
        this.sink.setPassword(password);
        fragment.onSinkClicked(this.sink);
    }
}
