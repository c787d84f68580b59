/*
 * Reacts to a sink dialog being cancelled, in one of two ways chosen by mode. Mode 0 broadcasts a
 * disconnect request carrying the sink's serialized id. Any other mode starts SinkTask mode 1 for
 * the sink on a new thread.
 */
package app.weltalor.fragments2;

import android.content.DialogInterface;
import android.content.Intent;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkTask;

public final class SinkDisconnectCancelListener implements DialogInterface.OnCancelListener {

    public final AudioSink sink;
    public final int mode;

    public SinkDisconnectCancelListener(final AudioSink audioSink, final int mode) {
        super();
        this.mode = mode;
        this.sink = audioSink;
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        final Intent intent;

        switch (this.mode) {
            case 0:
                intent = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT");
                // Setting the package keeps the broadcast within this app.
                intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
                intent.putExtra("BROADCAST_ACTION_EXTRA_SINK", this.sink.getSerializedSinkId());
                WeltaLorApplication.getAppContext().sendBroadcast(intent);
                break;

            default:
                // A new thread per cancel means the dialog callback returns at once, without
                // waiting for the task.
                new Thread(new SinkTask(sink, 1)).start();
                break;
        }
    }
}
