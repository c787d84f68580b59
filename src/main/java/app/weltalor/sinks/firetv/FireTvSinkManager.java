/*
 * Binds the generic streaming sink manager to FireTvSink, adding no behaviour.
 */
package app.weltalor.sinks.firetv;

import app.weltalor.sinks.AbstractStreamingSinkManager;

import firetv.FireTvSink;

public class FireTvSinkManager extends AbstractStreamingSinkManager<FireTvSink> {

}
