/*
 * Header maps for RTSP requests, where a constructor and an integer type choose which keys and
 * values are put. Values are either raw byte arrays or formatted strings.
 */
package app.weltalor.sinks.airplay;

import java.util.HashMap;

public final class RtspHeaders extends HashMap {
    /**
     * Type 1 stores epk and authTag; any other type stores pk and proof. Both keep the raw byte
     * arrays as values.
     */
    public RtspHeaders(byte[] key, byte[] value, int type) {
        if (type != 1) {
            put("pk", key);
            put("proof", value);
        } else {
            put("epk", key);
            put("authTag", value);
        }
    }

    /**
     * Type 1 adds Range npt=0- in addition to the RTP-Info line that every type gets.
     */
    public RtspHeaders(int sequenceNumber, int rtpTime, int type) {
        if (type != 1) {
            put("RTP-Info", "seq=" + sequenceNumber + ";rtptime=" + rtpTime);
        } else {
            put("Range", "npt=0-");
            put("RTP-Info", "seq=" + sequenceNumber + ";rtptime=" + rtpTime);
        }
    }

    /**
     * Types 1 and 2 also carry the session's current rtpTime; type 4 and unknown types both give
     * text/parameters.
     */
    public RtspHeaders(AirPlaySession airPlaySession, int type) {
        switch (type) {
            case 1:
                put("Content-Type", "image/jpeg");
                put("RTP-Info", "rtptime=" + airPlaySession.rtpTime);
                return;
            case 2:
                put("Content-Type", "application/x-dmap-tagged");
                put("RTP-Info", "rtptime=" + airPlaySession.rtpTime);
                return;
            case 3:
                put("Content-Type", "application/octet-stream");
                return;
            case 4:
                put("Content-Type", "text/parameters");
                return;
            default:
                put("Content-Type", "text/parameters");
                return;
        }
    }
}
