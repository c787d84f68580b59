package app.weltalor.sinks.sonos;

import app.weltalor.sinks.AbstractStreamingSinkManager;

/**
 * Sink manager for SonosSink; all behaviour comes from the base class.
 */
public class SonosSinkManager extends AbstractStreamingSinkManager<SonosSink> {}
