/*
 * Callback wrapper for a stop request. On success it reports Boolean true to the wrapped callback,
 * whatever result came in.
 */
package app.remote;

import android.support.v4.media.c_2;
import app.tagged.TaggedHolder;
import com.samsung.multiscreen.Player;

public final class StopCallback implements PlayerCallback {
    public final Player player;
    public final PlayerCallback callback;

    public StopCallback(Player player, PlayerCallback callback) {
        this.player = player;
        this.callback = callback;
    }

    public void onSuccess(Object result) {
        if(this.callback != null) {
            this.callback.onSuccess(Boolean.valueOf(true));
        }

    }

    public void onError(ErrorInfo error) {
        ClientChannel channel = this.player.b;
        c_2 connection = channel.connection;
        // Only an open connection is touched. It is given a TaggedHolder built with 23 and the
        // channel, then closed, before the error is forwarded; a null callback means nothing is
        // reported.
        if(connection != null && connection.isOpen()) {
            connection.c(new TaggedHolder(23, channel));
            connection.close();
        }

        if(this.callback != null) {
            this.callback.onError(error);
        }

    }
}
