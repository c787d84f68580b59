/*
 * Reacts to app broadcasts by scheduling discovery on the discoverers in a mode-0 DiscovererMap.
 * Screen and Wi-Fi changes, and broadcasts without a sink prefix, reach all of them. A broadcast
 * carrying BROADCAST_ACTION_EXTRA_SINK_PREFIX reaches only the discoverer stored under that name.
 */
package app.weltalor.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.weltalor.receivers.NetworkStateReceiver;

import java.util.Collection;

public final class SinkEventReceiver extends BroadcastReceiver
{
    public static final DiscovererMap discoverers;

    static
    {
        discoverers = new DiscovererMap(0);
    }

    public static void updateAll(boolean force, boolean delay)
    {
        // The delay flag reaches scheduleDiscovery negated, as its second argument; every caller
        // here passes isNetworkConnected() as delay.
        for (DiscoveryBase discoverer: (Collection<DiscoveryBase>) discoverers.values()) {
            discoverer.scheduleDiscovery(force, !delay);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("app.weltalor.BROADCAST_ACTION_SCREEN_STATE_CHANGED"))
            updateAll(false, NetworkStateReceiver.isNetworkConnected());
        else
        if (intent.getAction().equals("app.weltalor.BROADCAST_ACTION_WIFI_STATE_CHANGED"))
        {
            // On a Wi-Fi change, force is true exactly when the network is not connected.
            boolean flag;
            if (!NetworkStateReceiver.isNetworkConnected())
            {
                flag = true;
            } else
            {
                flag = false;
            }
            updateAll(flag, NetworkStateReceiver.isNetworkConnected());
        } else
        if (!intent.hasExtra("BROADCAST_ACTION_EXTRA_SINK_PREFIX"))
        {
            updateAll(true, NetworkStateReceiver.isNetworkConnected());
        } else
        {
            DiscoveryBase discoverer = (DiscoveryBase)discoverers.get(intent.getStringExtra("BROADCAST_ACTION_EXTRA_SINK_PREFIX"));
            discoverer.scheduleDiscovery(false, !NetworkStateReceiver.isNetworkConnected());
        }
    }
}
