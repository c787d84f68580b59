package app.weltalor.fragments2;

import java.util.concurrent.Callable;

import app.weltalor.sinks.AbstractSink;

/**
 * Mode 0 sets up the Sonos buffer time on a PreferencesFragment owner. Any other mode runs
 * stopPlayback on the AbstractSink owner. An owner of the wrong type throws ClassCastException.
 */
public final class SinkCallable implements Callable {
	public final int mode;
	public final Object owner;

	public SinkCallable(int mode, Object owner) {
		this.mode = mode;
		this.owner = owner;
	}

    @Override
    public final Object call()
    {
        switch (this.mode)
        {
        default:
            ((AbstractSink) owner).stopPlayback();
            return null;
        case 0:
            ((PreferencesFragment) owner).setupSonosBufferTime();
            return null;
        }
    }
}
