/*
 * Runnable that, when run, passes its future to a static cancel helper chosen by mode: 0 goes to
 * AbstractSink.cancelFuture, and any other value, negatives included, goes to
 * AirPlaySession.cancelFuture.
 */
package app.weltalor.sinks;

import app.weltalor.sinks.airplay.AirPlaySession;

import java.util.concurrent.Future;

/**
 * Hands a future to the matching helper: mode 0 for sinks, otherwise AirPlay.
 */
public final class FutureCancelTask implements Runnable {
    public final int mode;
    public final Future<?> future;

    public FutureCancelTask(Future<?> future, int mode) {
        this.mode = mode;
        this.future = future;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AbstractSink.cancelFuture(future);
                break;
            default:
                AirPlaySession.cancelFuture(future);
                break;
        }
    }
}
