// Stand-in for a TV's or receiver's TCP listener (tests only): accepts connections until the
// server socket closes and serves each one on a thread of its own.
package standin.sinks;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

final class Listener {
    private Listener() {
    }

    /** Starts the accept thread, named after the device; each client runs on "name-client". */
    static void acceptEach(ServerSocket server, String name, Consumer<Socket> serve) {
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> serve.accept(client), name + "-client").start();
                }
            } catch (IOException ignored) {
            }
        }, name).start();
    }
}
