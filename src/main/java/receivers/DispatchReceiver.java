package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.weltalor.services.TileService;

/**
 * Runtime receiver that hands a broadcast on to its owner; kind 4: the quick-settings tile
 * refreshes on proxy and tile-update broadcasts.
 */
public final class DispatchReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public DispatchReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 4:
                ((TileService) owner).updateTile();
                break;
        }
    }
}
