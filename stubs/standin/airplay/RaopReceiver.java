// Stand-in AirPlay (RAOP) receiver for tests, on loopback only: answers the RTSP requests of a
// sender (OPTIONS, POST /auth-setup, ANNOUNCE, SETUP, RECORD, SET_PARAMETER, GET_PARAMETER, FLUSH,
// TEARDOWN, POST /pair-pin-start, the three POST /pair-setup-pin steps and the two POST /pair-verify
// steps; with requirePairing it refuses RTSP on a connection that did not verify), optionally asks for a
// Digest password, and receives RTP audio and sync packets on UDP. It records what it got so a
// test can check it, and can send timing and resend requests to the sender. It can announce itself
// as _raop._tcp over mDNS (jmdns on loopback) and send a DACP request to the sender's remote
// control, found by the sender's DACP-ID under _dacp._tcp.
package standin.airplay;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class RaopReceiver implements AutoCloseable {

    /** One RTSP/HTTP request as received; header names are lower-cased. */
    public static final class Request {
        public String method;
        public String uri;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final BigInteger N = new BigInteger(
            "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310D"
            + "CD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF74"
            + "7359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D"
            + "5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
            + "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
    private static final BigInteger G = BigInteger.valueOf(2);

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** Every RTP audio packet received on the server port, in arrival order. */
    public final List<byte[]> audioPackets = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Every packet received on the receiver's control port (sync 0xD4 and resent audio 0xD6). */
    public final List<byte[]> controlPackets = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Every reply received to a timing request (0xD3). */
    public final List<byte[]> timingReplies = Collections.synchronizedList(new ArrayList<byte[]>());

    /** Password for Digest authentication, or null for none. */
    public volatile String password;
    /** PIN for /pair-setup-pin, and whether the sealed public key arrived intact. */
    public volatile String pin = "1234";
    public volatile byte[] pairedPublicKey;
    /** When set, RTSP requests are refused (470) on connections without a successful pair-verify. */
    public volatile boolean requirePairing;
    /** Number of connections on which pair-verify succeeded. */
    public volatile int verifiedConnections;

    private final ServerSocket rtspServer;
    private final DatagramSocket audioSocket;
    private final DatagramSocket controlSocket;
    private final DatagramSocket timingSocket;
    private final String nonce = Long.toHexString(new SecureRandom().nextLong());
    private volatile InetSocketAddress senderControl;
    private volatile InetSocketAddress senderTiming;
    private volatile boolean closed;
    private JmDNS mdns;

    // Server side of the SRP exchange.
    private byte[] salt;
    private BigInteger v;
    private BigInteger b;
    private BigInteger bPub;
    private String pairingUser;
    private byte[] sessionKey;

    public RaopReceiver() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        rtspServer = new ServerSocket(0, 5, loopback);
        audioSocket = new DatagramSocket(0, loopback);
        controlSocket = new DatagramSocket(0, loopback);
        timingSocket = new DatagramSocket(0, loopback);
        start("raop-rtsp", this::acceptLoop);
        start("raop-audio", () -> receiveLoop(audioSocket, audioPackets));
        start("raop-control", () -> receiveLoop(controlSocket, controlPackets));
        start("raop-timing", () -> receiveLoop(timingSocket, timingReplies));
    }

    public int getPort() {
        return rtspServer.getLocalPort();
    }

    public String getAddress() {
        return rtspServer.getInetAddress().getHostAddress();
    }

    /** The first request with this method, or null. */
    public Request find(String method) {
        synchronized (requests) {
            for (Request r : requests) {
                if (r.method.equals(method)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Asks the sender (from the receiver's control port) to resend count packets from seq. */
    public void requestResend(int seq, int count) throws IOException {
        byte[] data = new byte[8];
        data[0] = (byte) 0x80;
        data[1] = (byte) 0xd5;
        data[3] = 1;
        data[4] = (byte) (seq >> 8);
        data[5] = (byte) seq;
        data[6] = (byte) (count >> 8);
        data[7] = (byte) count;
        controlSocket.send(new DatagramPacket(data, data.length, senderControl));
    }

    /** Sends a timing request (0xD2) with the given send time in bytes 24..31. */
    public void requestTiming(long ntpTime) throws IOException {
        byte[] data = new byte[32];
        data[0] = (byte) 0x80;
        data[1] = (byte) 0xd2;
        data[3] = 7;
        for (int i = 0; i < 8; i++) {
            data[24 + i] = (byte) (ntpTime >>> (56 - 8 * i));
        }
        timingSocket.send(new DatagramPacket(data, data.length, senderTiming));
    }

    /** Announces this receiver as serviceName under _raop._tcp with the given TXT entries. */
    public void announce(String serviceName, String... txt) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        for (String entry : txt) {
            entries.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
        mdns().registerService(ServiceInfo.create("_raop._tcp.local.", serviceName, getPort(), 0, 0, entries));
    }

    /** GET /ctrl-int/1/command on the sender's DACP server, as a receiver's remote does; returns the status. */
    public int sendDacp(String command) throws IOException {
        Request last = requests.get(requests.size() - 1);
        ServiceInfo remote = null;
        for (ServiceInfo info : mdns().list("_dacp._tcp.local.", 6000)) {
            if (info.getName().equals("iTunes_Ctrl_" + last.headers.get("dacp-id"))) {
                remote = info;
            }
        }
        if (remote == null) {
            throw new IOException("no DACP server announced for " + last.headers.get("dacp-id"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + remote.getInet4Addresses()[0].getHostAddress() + ":"
                + remote.getPort() + "/ctrl-int/1/" + command).openConnection();
        c.setRequestProperty("Active-Remote", last.headers.get("active-remote"));
        return c.getResponseCode();
    }

    private synchronized JmDNS mdns() throws IOException {
        if (mdns == null) {
            mdns = JmDNS.create(InetAddress.getLoopbackAddress(), "raop-stand-in");
        }
        return mdns;
    }

    @Override
    public void close() {
        closed = true;
        try {
            if (mdns != null) {
                mdns.close();
            }
        } catch (IOException ignored) {
        }
        try {
            rtspServer.close();
        } catch (IOException ignored) {
        }
        audioSocket.close();
        controlSocket.close();
        timingSocket.close();
    }

    private static void start(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void receiveLoop(DatagramSocket socket, List<byte[]> into) {
        byte[] buffer = new byte[16384];
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                socket.receive(p);
                // Audio packets are only copied into the list and are never decrypted or played,
                // unlike an AirPlay receiver, which plays the stream.
                into.add(Arrays.copyOf(p.getData(), p.getLength()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket s = rtspServer.accept();
                start("raop-connection", () -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Pair-verify state of one connection. */
    private static final class Verify {
        byte[] clientEphemeral;
        byte[] serverEphemeral;
        Cipher ctr;
        boolean done;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Verify verify = new Verify();
            while (!closed) {
                Request r = read(in);
                if (r == null) {
                    return;
                }
                requests.add(r);
                answer(r, out, verify);
                if (r.method.equals("TEARDOWN")) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // connection ends
        }
    }

    private void answer(Request r, OutputStream out, Verify verify) throws IOException {
        boolean http = r.uri.startsWith("/pair-");
        String protocol = http ? "HTTP/1.1" : "RTSP/1.0";
        Map<String, String> headers = new LinkedHashMap<>();
        if (r.headers.containsKey("cseq")) {
            headers.put("CSeq", r.headers.get("cseq"));
        }
        headers.put("Server", "RaopReceiverStandIn/1.0");
        if (!http && password != null && !authorized(r)) {
            headers.put("WWW-Authenticate", "Digest realm=\"raop\", nonce=\"" + nonce + "\"");
            write(out, protocol, 401, "Unauthorized", headers, null);
            return;
        }
        if (!http && requirePairing && !verify.done) {
            write(out, protocol, 470, "Connection Authorization Required", headers, null);
            return;
        }
        byte[] body = null;
        switch (r.method) {
            case "OPTIONS":
                headers.put("Public", "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER, POST, GET");
                break;
            case "SETUP": {
                Matcher m = Pattern.compile("(control_port|timing_port)=(\\d+)").matcher(r.headers.getOrDefault("transport", ""));
                InetAddress loopback = InetAddress.getLoopbackAddress();
                while (m.find()) {
                    // The sender's control and timing ports are paired with the loopback address,
                    // not with the address the SETUP came from. Resend and timing requests
                    // therefore reach a sender only on this machine, whereas an AirPlay receiver
                    // on a network sends them to the sender's own host.
                    InetSocketAddress a = new InetSocketAddress(loopback, Integer.parseInt(m.group(2)));
                    if (m.group(1).equals("control_port")) {
                        senderControl = a;
                    } else {
                        senderTiming = a;
                    }
                }
                headers.put("Transport", "RTP/AVP/UDP;unicast;mode=record;server_port=" + audioSocket.getLocalPort()
                        + ";control_port=" + controlSocket.getLocalPort() + ";timing_port=" + timingSocket.getLocalPort());
                headers.put("Session", "1");
                headers.put("Audio-Latency", "11025");
                break;
            }
            case "RECORD":
                headers.put("Audio-Latency", "11025");
                break;
            case "POST":
                if (r.uri.equals("/auth-setup")) {
                    body = new byte[32];
                } else if (r.uri.equals("/pair-setup-pin")) {
                    body = pairSetup(r.body);
                    if (body == null) {
                        write(out, protocol, 470, "Connection Authorization Required", headers, null);
                        return;
                    }
                    headers.put("Content-Type", "application/x-apple-binary-plist");
                } else if (r.uri.equals("/pair-verify")) {
                    body = pairVerify(r.body, verify);
                    if (body == null) {
                        write(out, protocol, 470, "Connection Authorization Required", headers, null);
                        return;
                    }
                    headers.put("Content-Type", "application/octet-stream");
                }
                break;
            default:
                break;
        }
        write(out, protocol, 200, "OK", headers, body);
    }

    private boolean authorized(Request r) {
        String auth = r.headers.get("authorization");
        if (auth == null) {
            return false;
        }
        Matcher m = Pattern.compile("response=\"([^\"]*)\"").matcher(auth);
        if (!m.find()) {
            return false;
        }
        String ha1 = md5("iTunes:raop:" + password);
        String ha2 = md5(r.method + ":" + r.uri);
        return m.group(1).equalsIgnoreCase(md5(ha1 + ":" + nonce + ":" + ha2));
    }

    /** The three pair-setup-pin steps; null when the proof or the sealed key is wrong. */
    private byte[] pairSetup(byte[] plist) {
        try {
            NSDictionary in = (NSDictionary) BinaryPropertyListParser.parse(plist);
            NSDictionary reply = new NSDictionary();
            if (in.containsKey("method")) {
                pairingUser = in.get("user").toJavaObject().toString();
                salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                BigInteger x = new BigInteger(1, sha1(salt, sha1((pairingUser + ":" + pin).getBytes(StandardCharsets.UTF_8))));
                v = G.modPow(x, N);
                b = new BigInteger(256, new SecureRandom());
                BigInteger k = new BigInteger(1, sha1(pad(N), pad(G)));
                bPub = k.multiply(v).add(G.modPow(b, N)).mod(N);
                reply.put("pk", new NSData(unsigned(bPub)));
                reply.put("salt", new NSData(salt));
            } else if (in.containsKey("proof")) {
                byte[] aBytes = ((NSData) in.get("pk")).bytes();
                BigInteger aPub = new BigInteger(1, aBytes);
                BigInteger u = new BigInteger(1, sha1(pad(aPub), pad(bPub)));
                BigInteger s = aPub.multiply(v.modPow(u, N)).mod(N).modPow(b, N);
                byte[] sBytes = unsigned(s);
                sessionKey = concat(sha1(sBytes, new byte[]{0, 0, 0, 0}), sha1(sBytes, new byte[]{0, 0, 0, 1}));
                byte[] hN = sha1(unsigned(N));
                byte[] hG = sha1(unsigned(G));
                for (int i = 0; i < hN.length; i++) {
                    hN[i] ^= hG[i];
                }
                byte[] m1 = sha1(hN, sha1(pairingUser.getBytes(StandardCharsets.UTF_8)), salt, unsigned(aPub), unsigned(bPub), sessionKey);
                byte[] proof = ((NSData) in.get("proof")).bytes();
                if (!Arrays.equals(m1, proof)) {
                    return null;
                }
                reply.put("proof", new NSData(sha1(unsigned(aPub), m1, sessionKey)));
            } else {
                byte[] epk = ((NSData) in.get("epk")).bytes();
                byte[] tag = ((NSData) in.get("authTag")).bytes();
                byte[] key = Arrays.copyOf(sha512("Pair-Setup-AES-Key".getBytes(StandardCharsets.US_ASCII), sessionKey), 16);
                byte[] iv = Arrays.copyOf(sha512("Pair-Setup-AES-IV".getBytes(StandardCharsets.US_ASCII), sessionKey), 16);
                iv[15]++;
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
                // In step three the sender's sealed key is only decrypted and kept, and the reply
                // plist stays empty. An AirPlay receiver answers this step with its own sealed
                // public key and tag.
                pairedPublicKey = gcm.doFinal(concat(epk, tag));
            }
            return BinaryPropertyListWriter.writeToArray(reply);
        } catch (Exception e) {
            return null;
        }
    }

    /** Step 1 answers with an ephemeral key and a sealed signature; step 2 checks the client's. */
    private byte[] pairVerify(byte[] body, Verify verify) {
        try {
            if (body.length == 68 && body[0] == 1) {
                verify.clientEphemeral = Arrays.copyOfRange(body, 4, 36);
                if (pairedPublicKey == null || !Arrays.equals(pairedPublicKey, Arrays.copyOfRange(body, 36, 68))) {
                    return null;
                }
                KeyPair ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair();
                byte[] encoded = ephemeral.getPublic().getEncoded();
                verify.serverEphemeral = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
                byte[] le = verify.clientEphemeral.clone();
                le[31] &= 0x7f;
                PublicKey client = KeyFactory.getInstance("X25519").generatePublic(
                        new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, reverse(le))));
                KeyAgreement agreement = KeyAgreement.getInstance("X25519");
                agreement.init(ephemeral.getPrivate());
                agreement.doPhase(client, true);
                byte[] shared = agreement.generateSecret();
                verify.ctr = Cipher.getInstance("AES/CTR/NoPadding");
                verify.ctr.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(Arrays.copyOf(sha512("Pair-Verify-AES-Key".getBytes(StandardCharsets.US_ASCII), shared), 16), "AES"),
                        new IvParameterSpec(Arrays.copyOf(sha512("Pair-Verify-AES-IV".getBytes(StandardCharsets.US_ASCII), shared), 16)));
                Signature signer = Signature.getInstance("Ed25519");
                // The signature is made with a key pair generated for this one message. An AirPlay
                // receiver signs with its long-term Ed25519 identity key, the one a sender keeps
                // from pair-setup.
                signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
                signer.update(concat(verify.serverEphemeral, verify.clientEphemeral));
                return concat(verify.serverEphemeral, verify.ctr.update(signer.sign()));
            }
            if (body.length == 68 && verify.ctr != null) {
                byte[] signature = verify.ctr.update(Arrays.copyOfRange(body, 4, 68));
                byte[] key = pairedPublicKey;
                byte[] y = reverse(key.clone());
                boolean xOdd = (y[0] & 0x80) != 0;
                y[0] &= 0x7f;
                PublicKey client = KeyFactory.getInstance("Ed25519").generatePublic(
                        new EdECPublicKeySpec(NamedParameterSpec.ED25519, new EdECPoint(xOdd, new BigInteger(1, y))));
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(client);
                verifier.update(concat(verify.clientEphemeral, verify.serverEphemeral));
                if (!verifier.verify(signature)) {
                    return null;
                }
                verify.done = true;
                verifiedConnections++;
                return new byte[0];
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static byte[] reverse(byte[] b) {
        for (int i = 0; i < b.length / 2; i++) {
            byte t = b[i];
            b[i] = b[b.length - 1 - i];
            b[b.length - 1 - i] = t;
        }
        return b;
    }

    private static Request read(InputStream in) throws IOException {
        String first = line(in);
        if (first == null) {
            return null;
        }
        String[] parts = first.split(" ");
        Request r = new Request();
        r.method = parts[0];
        r.uri = parts.length > 1 ? parts[1] : "";
        String l;
        while ((l = line(in)) != null && !l.isEmpty()) {
            int c = l.indexOf(':');
            if (c > 0) {
                r.headers.put(l.substring(0, c).trim().toLowerCase(Locale.US), l.substring(c + 1).trim());
            }
        }
        int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
        r.body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(r.body, read, length - read);
            if (n < 0) {
                throw new IOException("closed");
            }
            read += n;
        }
        return r;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while (true) {
            try {
                c = in.read();
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (c < 0) {
                return b.size() == 0 ? null : b.toString("UTF-8");
            }
            if (c == '\n') {
                return b.toString("UTF-8");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
    }

    private static void write(OutputStream out, String protocol, int status, String reason, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder sb = new StringBuilder(protocol + " " + status + " " + reason + "\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] pad(BigInteger v) {
        byte[] b = unsigned(v);
        byte[] out = new byte[256];
        System.arraycopy(b, 0, out, out.length - b.length, b.length);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(concat(parts));
    }

    private static byte[] sha512(byte[]... parts) throws Exception {
        return MessageDigest.getInstance("SHA-512").digest(concat(parts));
    }
}
