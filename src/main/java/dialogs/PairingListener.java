package dialogs;

import android.text.Editable;

import app.weltalor.fragments2.SinksFragment;
import app.weltalor.receivers.DispatchRunnable;
import app.weltalor.sinks.AudioSink;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Input callback of the PIN dialog: sends the entered PIN through the pairing client on its own
 * thread (DispatchRunnable kind 1), which marks the sink paired and connects it, or asks again.
 */
public final class PairingListener implements MaterialDialog.InputCallback {
    public final SinksFragment fragment;
    public final e.PairingClient pairingClient;
    public final AudioSink sink;

    public PairingListener(SinksFragment fragment, e.PairingClient pairingClient, AudioSink sink) {
        this.fragment = fragment;
        this.pairingClient = pairingClient;
        this.sink = sink;
    }

    @Override
    public void onTextChanged(Editable input) {
        new Thread(new DispatchRunnable(this.fragment, this.pairingClient, input.toString(), this.sink, 1)).start();
    }
}
