/*
 * Mutes or unmutes every CONNECTED sink across all registered managers; sinks in any other state
 * are left untouched.
 */
package app.weltalor.sinks;

public final class MuteAllTask implements Runnable {
    public final boolean mute;

    public MuteAllTask(boolean mute) {
        this.mute = mute;
    }

    @Override public final void run() {
        for (SinkManagerBase manager : SinkManager.managers.values()) {
            for (AudioSink sink : manager.sinks) {
                if (sink.getState() == SinkState.CONNECTED) {
                    sink.setMute(mute);
                }
            }
        }
    }
}
