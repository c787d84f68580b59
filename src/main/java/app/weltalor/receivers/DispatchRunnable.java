/*
 * Carries up to four untyped arguments and picks an action by kind: 0 pushes track metadata and
 * artwork to the sink layer, 1 finishes PIN pairing for a sink. Callers must pass arguments in the
 * order and types each case casts to; a mismatch fails with ClassCastException only when run, and
 * any other kind does nothing.
 */
package app.weltalor.receivers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.weltalor.compat.BackgroundTask;
import app.weltalor.fragments2.SinksFragment;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkStateFilter;
import app.weltalor.util.CommonUtils;

public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object arg0, arg1, arg2, arg3;

    public DispatchRunnable(Object a0, Object a1, Object a2, Object a3, int kind) {
        this.kind = kind;
        this.arg0 = a0;
        this.arg1 = a1;
        this.arg2 = a2;
        this.arg3 = a3;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // arg1 is the album and arg2 the title, matching how MetadataReceiver builds this
                // runnable (artist, album, title, bytes).
                dispatchMeta((String) arg0, (String) arg1, (String) arg2, (byte[]) arg3);
                break;
            case 1:
                requestPin(((SinksFragment) arg0), (e.PairingClient) arg1, (CharSequence) arg2, (AudioSink) arg3);
                break;
        }
    }

    private static void dispatchMeta(String artist, String album, String title, byte[] artworkBytes) {
        CommonUtils.log(Log.DEBUG, "Got new meta information: " + artist + ":" + album + ":" + title, null);
        SinkManager.setMetadata(artist, album, title);
        // Artwork is stored and pushed only when bytes exist and at least one manager passes
        // SinkStateFilter(0x00000004); otherwise only the text is set and SinkManager.artwork
        // keeps its previous value.
        if (artworkBytes != null && SinkManager.managers.values().stream().anyMatch(new SinkStateFilter(0x00000004))) {
            SinkManager.artwork = artworkBytes;
            new Thread(new ActionRunnable(0x06)).start();
        }
    }

    private static void requestPin(final SinksFragment gui, final e.PairingClient pref, final CharSequence text, final AudioSink sink) {
        try {
            CommonUtils.log(Log.DEBUG, "Entering PIN..", null);
            // An exception from setPin, setPaired or the click handler skips the rest and goes to
            // the catch, which posts a BackgroundTask to the main looper so it runs on the main
            // thread.
            pref.setPin(text.toString());
            sink.setPaired();
            CommonUtils.log(Log.DEBUG, "Pairing completed", null);
            gui.onSinkClicked(sink);
        } catch (Exception e) {
            CommonUtils.log(Log.DEBUG, "Got exception while pairing!", e);
            new Handler(Looper.getMainLooper()).post(new BackgroundTask(gui, 0x06, sink));
        }
    }
}
