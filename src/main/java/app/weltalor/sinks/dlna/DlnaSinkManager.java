/*
 * Binds the shared streaming sink manager to DLNA sinks; every behaviour is inherited.
 */
package app.weltalor.sinks.dlna;

import app.weltalor.sinks.AbstractStreamingSinkManager;

public class DlnaSinkManager extends AbstractStreamingSinkManager<DlnaSink> {
}
