package app.weltalor.sinks;

import java.util.TimerTask;

/**
 * Marks a receiver as failed when it did not reconnect in time.
 */
public final class ReconnectTimeoutTask extends TimerTask {

    public final AbstractSink receiver;

    public ReconnectTimeoutTask(AbstractSink receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // The 4000ms in the message is fixed text; the real delay is whatever the caller
        // scheduled.
        final Exception e = new Exception("Receiver failed to reconnect within 4000ms!");
        receiver.setError(e);
    }
}
