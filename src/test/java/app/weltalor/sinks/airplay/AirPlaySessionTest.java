package app.weltalor.sinks.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.airplay.RaopReceiver;

/**
 * Streams to the stand-in RAOP receiver on loopback: the RTSP session, RTP audio, sync, resend
 * and timing, the password path and the tear-down.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlaySessionTest {

    /** Android ships "RSA/NONE/OAEPWithSHA1AndMGF1Padding" through BouncyCastle; the host JDK lacks it. */
    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(20);
        }
    }

    private static int count(List<byte[]> packets, int type) {
        int n = 0;
        for (byte[] p : new ArrayList<>(packets)) {
            if ((p[1] & 0xff) == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void streamsToReceiver() throws Exception {
        try (RaopReceiver receiver = new RaopReceiver()) {
            AirPlaySession session = new AirPlaySession("A1B2C3D4E5F6@Test");
            session.setAddress(receiver.getAddress());
            session.setPort(receiver.getPort());
            session.setShouldEncrypt(true);
            AirPlaySinkManager manager = new AirPlaySinkManager();
            manager.sinks.add(session);

            manager.connectSink(session);
            assertEquals(SinkState.CONNECTED, session.getState());
            assertNotNull(receiver.find("RECORD").headers.get("rtp-info"));
            assertTrue(receiver.find("ANNOUNCE").bodyText().contains("a=rsaaeskey:"));
            assertTrue(receiver.find("SETUP").headers.get("transport").contains("control_port="));

            byte[] frame = new byte[1000];
            for (int i = 0; i < 130; i++) {
                manager.sendAudio(frame, frame.length, true, false);
                Thread.sleep(1);
            }
            waitFor(receiver.audioPackets, 130);
            byte[] first = receiver.audioPackets.get(0);
            assertEquals(0xE0, first[1] & 0xff);
            assertEquals(0x60, receiver.audioPackets.get(1)[1] & 0xff);
            assertEquals(1012, first.length);
            assertTrue(count(receiver.controlPackets, 0xD4) >= 2);

            int seq = (first[2] & 0xff) << 8 | (first[3] & 0xff);
            receiver.requestResend(seq + 3, 2);
            receiver.requestTiming(0x0000100000000000L);
            for (int i = 0; i < 100 && count(receiver.controlPackets, 0xD6) < 2; i++) {
                Thread.sleep(20);
            }
            assertEquals(2, count(receiver.controlPackets, 0xD6));
            waitFor(receiver.timingReplies, 1);
            assertEquals(0xD3, receiver.timingReplies.get(0)[1] & 0xff);

            manager.disconnectSink(session, true);
            assertEquals(SinkState.DISCONNECTED, session.getState());
            assertNotNull(receiver.find("FLUSH"));
            assertNotNull(receiver.find("TEARDOWN"));
            manager.discoverSinks();
        }
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        try (RaopReceiver receiver = new RaopReceiver()) {
            receiver.password = "secret";
            AirPlaySession session = new AirPlaySession("0A0B0C0D0E0F@Locked");
            session.setAddress(receiver.getAddress());
            session.setPort(receiver.getPort());
            session.setPassword("wrong");
            AirPlaySinkManager manager = new AirPlaySinkManager();
            manager.sinks.add(session);

            manager.connectSink(session);
            assertEquals(SinkState.ERROR, session.getState());
            assertTrue(session.isPasswordWrong());

            // Lets the disconnect that setError started finish before connecting again.
            Thread.sleep(500);
            session.setPassword("secret");
            manager.connectSink(session);
            assertEquals(SinkState.CONNECTED, session.getState());
            manager.disconnectSink(session, true);
            manager.discoverSinks();
        }
    }

    @Test
    public void dacpVolumeUpReachesSession() throws Exception {
        AirPlaySession session = (AirPlaySession) SinkManager.addSink(new AirPlaySession("D1D2D3D4D5D6@Remote"));
        session.setVolume(40);
        int before = session.getVolume();
        DacpHttpServer server = new DacpHttpServer();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + "/ctrl-int/1/volumeup").openConnection();
            c.setRequestProperty("Active-Remote", String.valueOf(session.getActiveRemote()));
            assertEquals(204, c.getResponseCode());
            assertEquals(Math.min(100, before + 5), session.getVolume());

            HttpURLConnection unknown = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + "/ctrl-int/1/volumeup").openConnection();
            unknown.setRequestProperty("Active-Remote", "1");
            assertEquals(404, unknown.getResponseCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void pairedReceiverVerifiesBeforeRtsp() throws Exception {
        try (RaopReceiver receiver = new RaopReceiver()) {
            receiver.requirePairing = true;
            receiver.pin = "4321";
            e.c_2 pairingClient = new e.c_2(new InetSocketAddress(receiver.getAddress(), receiver.getPort()));
            Socket socket = pairingClient.openSocket();
            e.c_2.sendRequest(socket, "/pair-pin-start", null, null);
            socket.close();
            pairingClient.setPin("4321");
            assertNotNull(receiver.pairedPublicKey);

            AirPlaySession session = new AirPlaySession("F1F2F3F4F5F6@Paired");
            session.setAddress(receiver.getAddress());
            session.setPort(receiver.getPort());
            session.setRequiresPairing(true);
            AirPlaySinkManager manager = new AirPlaySinkManager();
            manager.sinks.add(session);

            manager.connectSink(session);
            assertEquals(SinkState.CONNECTED, session.getState());
            assertEquals(1, receiver.verifiedConnections);
            manager.disconnectSink(session, true);
            manager.discoverSinks();
        }
    }
}
