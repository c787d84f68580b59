/*
 * States of a sink; SinkManager gates connect and disconnect requests on CONNECTED and CONNECTING.
 */
package app.weltalor.sinks;

public enum SinkState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING,
    ERROR;
}
