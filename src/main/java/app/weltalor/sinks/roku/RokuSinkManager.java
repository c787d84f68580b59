/*
 * Binds the generic streaming sink manager to the RokuSink type, with no added behavior.
 */
package app.weltalor.sinks.roku;

import app.weltalor.sinks.AbstractStreamingSinkManager;

import roku.RokuSink;

public class RokuSinkManager extends AbstractStreamingSinkManager<RokuSink> {}
