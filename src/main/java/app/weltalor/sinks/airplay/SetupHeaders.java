/*
 * Header map where type 1 gives a Transport header and any other type gives an SDP content type
 * plus Apple-Challenge.
 */
package app.weltalor.sinks.airplay;

import java.util.HashMap;

public final class SetupHeaders extends HashMap {
    public SetupHeaders(String value, int type) {
        if (type != 1) {
            put("Content-Type", "application/sdp");
            put("Apple-Challenge", value);
        } else {
            put("Transport", value);
        }
    }
}
