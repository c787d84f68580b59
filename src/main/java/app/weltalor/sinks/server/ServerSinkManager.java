package app.weltalor.sinks.server;

import serversink.PlaceholderSink;

import app.weltalor.sinks.AbstractStreamingSinkManager;
import app.weltalor.sinks.SinkState;

import java.util.concurrent.CopyOnWriteArrayList;

public class ServerSinkManager extends AbstractStreamingSinkManager<PlaceholderSink> {

  @Override
  public final boolean hasSinkInState(SinkState state) {
    for (PlaceholderSink sink : getSinks()) {
      if (sink.getState() == state) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final CopyOnWriteArrayList<PlaceholderSink> getSinks() {
    CopyOnWriteArrayList<PlaceholderSink> list = new CopyOnWriteArrayList<>();
    for (PlaceholderSink sink : sinks) {
      if (sink.getState() == SinkState.CONNECTED) {
        list.add(sink);
      }
    }
    return list;
  }
}
