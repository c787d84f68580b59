/*
 * Binds the generic streaming sink manager to HeosSink, adding no behaviour.
 */
package app.weltalor.sinks.heos;

import app.weltalor.sinks.AbstractStreamingSinkManager;

import heos.HeosSink;

public class HeosSinkManager extends AbstractStreamingSinkManager<HeosSink> {

}
