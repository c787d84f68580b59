/*
 * Manages ServerSink instances and shows callers only connected ones. getSinks builds a fresh
 * filtered copy of the sinks collection on each call, and hasSinkInState searches that copy.
 */
package app.weltalor.sinks.server;

import placeholder.ServerSink;

import app.weltalor.sinks.AbstractStreamingSinkManager;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkState;

import java.util.concurrent.CopyOnWriteArrayList;

public class ServerSinkManager extends AbstractStreamingSinkManager<ServerSink> {

  @Override
  public final boolean hasSinkInState(SinkState state) {
    // Because this loop goes through getSinks(), only connected sinks are checked. Asking for any
    // state other than CONNECTED therefore returns false.
    for (AudioSink sink : getSinks()) {
      if (sink.getState() == state) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final CopyOnWriteArrayList<AudioSink> getSinks() {
    CopyOnWriteArrayList<AudioSink> list = new CopyOnWriteArrayList<>();
    for (AudioSink sink : sinks) {
      if (sink.getState() == SinkState.CONNECTED) {
        list.add(sink);
      }
    }
    return list;
  }
}
