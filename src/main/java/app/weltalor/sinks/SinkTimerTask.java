/*
 * TimerTask that acts on one sink according to kind. Kind 0 logs and retries the connection
 * through SinkManager.connectSink, which ignores sinks that are already connected or connecting.
 * Any other kind sets the sink's volume to its current value, re-applying it.
 */
package app.weltalor.sinks;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import java.util.TimerTask;

public final class SinkTimerTask
        extends TimerTask {
    public final AudioSink sink;
    public final int kind;

    public SinkTimerTask(AudioSink sink, int kind) {
        this.kind = kind;
        this.sink = sink;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CommonUtils.log(Log.INFO, "problem occured while trying to connect, try a delayed reconnect", null);
                SinkManager.connectSink(this.sink);
                break;
            }
            default: {
                this.sink.setVolume(this.sink.getVolume());
            }
        }
    }
}
