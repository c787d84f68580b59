/*
 * Discovery service. Its class initializer hands a map holding type=discover to
 * ColorUtils.registerDefaults, and its constructor gives the inherited listeners field a fresh
 * CopyOnWriteArrayList.
 */
package app.remote;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.ColorUtils;

public final class DiscoveryService extends BaseService {
    static {
        HashMap event = new HashMap();
        event.put("type", "discover");
        ColorUtils.registerDefaults(event);
    }

    public DiscoveryService() {
        this.listeners = new CopyOnWriteArrayList();
        new CopyOnWriteArrayList();
        new ConcurrentHashMap();
    }
}
