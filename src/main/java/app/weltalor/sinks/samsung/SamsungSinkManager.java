/*
 * Binds the generic streaming sink manager to the SamsungSink type, with no added behavior.
 */
package app.weltalor.sinks.samsung;

import app.weltalor.sinks.AbstractStreamingSinkManager;

import samsung.SamsungSink;

public class SamsungSinkManager extends AbstractStreamingSinkManager<SamsungSink> {}
