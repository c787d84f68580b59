/*
 * Binds the shared streaming sink manager to Chromecast sinks; every behaviour is inherited.
 */
package app.weltalor.sinks.chromecast;

import app.weltalor.sinks.AbstractStreamingSinkManager;

import app.weltalor.chromecast.ChromecastSink;

public class ChromecastSinkManager extends AbstractStreamingSinkManager<ChromecastSink> {
}
