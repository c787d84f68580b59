package app.weltalor.connection;

import app.weltalor.pro.R;
import app.weltalor.sinks.SinkState;

import java.util.HashMap;

/**
 * One map type whose contents depend on mode. Mode 1 maps SinkState values to style resources,
 * and every other mode holds the discoverers keyed by sink prefix.
 */
public final class DiscovererMap extends HashMap
{
    public final int mode;

    public DiscovererMap(int mode)
    {
        super();
        this.mode = mode;
        switch (mode) {
            default:
                // Each key is the name SinkEventReceiver looks up from the prefix extra, and where
                // the discoverer is shown it equals its getProtocolName().
                put("AirPlay", new MdnsDeviceBrowser(0));
                put("Dlna", new DlnaDiscovery());
                put("Chromecast", new MdnsDeviceBrowser(1));
                put("Roku", new RokuDiscovery());
                put("Sonos", new SonosDiscovery());
                put("FireTv", new MdnsDeviceBrowser(2));
                put("Heos", new HeosDiscovery());
                put("Samsung", new SamsungDiscovery());
                put("FileStorage", new StaticSinkDiscovery(0));
                put("Http", new StaticSinkDiscovery(1));
                break;
            case 1:
                put(SinkState.DISCONNECTED, R.style.sink_state_DISCONNECTED);
                put(SinkState.CONNECTING, R.style.sink_state_CONNECTING);
                put(SinkState.CONNECTED, R.style.sink_state_CONNECTED);
                put(SinkState.ERROR, R.style.sink_state_ERROR);
                put(SinkState.DISCONNECTING, R.style.sink_state_DISCONNECTING);
                break;
        }
    }
}
