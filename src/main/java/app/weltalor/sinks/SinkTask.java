/*
 * Runnable that, by kind, connects a sink through the manager registered for its exact class (kind
 * 0) or, for any other kind, calls the sink's own stopReconnect.
 */
package app.weltalor.sinks;

import app.weltalor.util.CommonUtils;

public final class SinkTask implements Runnable {
    public final int kind;
    public final AudioSink target;

    public SinkTask(AudioSink target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                SinkManagerBase manager = SinkManager.managers.get(target.getClass());
                if (manager == null) {
                    CommonUtils.log(6, "No manager for type " + target.getSinkPrefix() + " available!", null);
                } else {
                    manager.connectSink(target);
                }
                return;
            default:
                // The manager is looked up only as a guard: without one the error is logged and
                // stopReconnect is not called.
                SinkManagerBase managerForStop = SinkManager.managers.get(target.getClass());
                if (managerForStop == null) {
                    CommonUtils.log(6, "No manager for type " + target.getSinkPrefix() + " available!", null);
                } else {
                    target.stopReconnect();
                }
                return;
        }
    }
}
