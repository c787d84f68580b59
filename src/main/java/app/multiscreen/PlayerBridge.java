/*
 * Adapts one target object to player callbacks and metadata parsing: player events refresh the
 * target's options menu, and a metadata map becomes a ContentState only when its id contains a
 * fixed marker string.
 */
package app.multiscreen;

import player.PlayerCallback;
import player.PlayerEvent;

import java.util.Map;

import app.remote.ContentState;

import component.HostedComponent;

import host.ActivityHost;

import metadata.MetadataProvider;

/**
 * Serves both interfaces; the target is cast to whatever the called role needs.
 */
public final class PlayerBridge implements PlayerCallback, MetadataProvider 
{
    public final Object target;
    
    public PlayerBridge(Object target) 
    {
        this.target = target;
    }
    @Override
    public final void onEvent(PlayerEvent event) 
    {
        // The target must be a HostedComponent here; a component with no host drops the event.
        ActivityHost host = ((HostedComponent) target).host;
        if (host != null)
            host.activity.invalidateOptionsMenu();
    }

    @Override
    public final Object fromMap(Map map) 
    {
        // All flags start false and the content id null, so any key missing from the map leaves
        // its default.
        ContentState state = new ContentState();
        state.reloadRequired = false;
        state.valid = false;
        state.ready = false;
        state.contentId = null;

        if (map != null) 
        {
            String id = (String) map.get("id");

            if (map.containsKey("appName"))
                state.contentId = (String) map.get("appName");

            // The Boolean values are cast and unboxed, so a key present with a null or non-Boolean
            // value throws instead of being skipped.
            if (map.containsKey("visible"))
                state.reloadRequired = (Boolean) map.get("visible");

            if (map.containsKey("media_player"))
                state.valid = (Boolean) map.get("media_player");

            if (map.containsKey("running"))
                state.ready = (Boolean) map.get("running");

            // The state is filled in even when it is then discarded; null comes back for a null
            // map, a missing id or an id without the marker.
            if (id != null && id.contains("3201412000694"))
                return state;
        }

        return null;
    }
}
