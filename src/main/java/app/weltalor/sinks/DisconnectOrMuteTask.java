/*
 * Runnable that either routes a disconnect to the manager registered for the sink's class or
 * forwards a mute flag to ChromecastSink.invokeMuteCommand, as chosen by kind.
 */
package app.weltalor.sinks;

import app.weltalor.util.CommonUtils;

import app.weltalor.chromecast.ChromecastSink;

/**
 * Kind 0 disconnects a sink through its manager, passing the flag along. Kind 1 mutes or unmutes a
 * ChromecastSink.
 */
public final class DisconnectOrMuteTask implements Runnable {
    public final boolean flag;
    public final int kind;
    public final Object target;

    public DisconnectOrMuteTask(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override public final void run() {
        // Kinds other than 0 and 1 do nothing; kind 0 looks the manager up by the sink's exact
        // runtime class, so a class without an entry only logs an error.
        switch (kind) {
            case 0:
                AudioSink sink = (AudioSink) target;
                SinkManagerBase manager = SinkManager.managers.get(sink.getClass());
                if (manager == null) {
                    CommonUtils.log(6, "No manager for type " + sink.getSinkPrefix() + " available!", null);
                } else {
                    manager.disconnectSink(sink, flag);
                }
                return;
            case 1:
                ChromecastSink.invokeMuteCommand((ChromecastSink) target, flag);
                return;
        }
    }
}
