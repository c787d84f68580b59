// Stand-in for the obfuscated AirPlay PIN-pairing client library (not served): POST /pair-pin-start
// makes the receiver show a PIN, and setPin runs the three /pair-setup-pin steps (SRP-6a with the
// 2048-bit group and SHA-1, then the client's Ed25519 public key sealed with AES-GCM) over HTTP
// with binary plist bodies (dd-plist); openVerifiedSocket runs /pair-verify (X25519, Ed25519 and
// AES-CTR) with that identity before the caller speaks RTSP on the socket.
package e;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PairingClient {
    private static final BigInteger N = new BigInteger(
            "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310D"
            + "CD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF74"
            + "7359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D"
            + "5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
            + "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final String PLIST = "application/x-apple-binary-plist";

    /** The pairing identity of this app: one id and one Ed25519 key pair per process. */
    private static String clientId;
    private static KeyPair identity;

    public final String user;
    private final InetSocketAddress address;

    public PairingClient(InetSocketAddress address) {
        this.address = address;
        synchronized (PairingClient.class) {
            if (clientId == null) {
                clientId = UUID.randomUUID().toString().toUpperCase(Locale.US);
            }
        }
        this.user = clientId;
    }

    public Socket openSocket() throws IOException {
        Socket socket = new Socket();
        socket.connect(address, 10000);
        socket.setSoTimeout(60000);
        return socket;
    }

    /** Finishes pairing with the PIN the receiver shows; throws when the receiver rejects it. */
    public void setPin(String pin) throws Exception {
        try (Socket socket = openSocket()) {
            Map<String, Object> start = new HashMap<>();
            start.put("method", "pin");
            start.put("user", user);
            NSDictionary saltReply = post(socket, start);
            byte[] salt = bytes(saltReply, "salt");
            BigInteger b = new BigInteger(1, bytes(saltReply, "pk"));

            SecureRandom random = new SecureRandom();
            BigInteger a = new BigInteger(1, randomBytes(random, 32));
            BigInteger aPub = G.modPow(a, N);
            BigInteger k = new BigInteger(1, sha1(pad(N), pad(G)));
            BigInteger u = new BigInteger(1, sha1(pad(aPub), pad(b)));
            byte[] inner = sha1((user + ":" + pin).getBytes(StandardCharsets.UTF_8));
            BigInteger x = new BigInteger(1, sha1(salt, inner));
            BigInteger s = b.subtract(k.multiply(G.modPow(x, N))).mod(N).modPow(a.add(u.multiply(x)), N);
            byte[] sBytes = unsigned(s);
            byte[] sessionKey = concat(sha1(sBytes, new byte[]{0, 0, 0, 0}), sha1(sBytes, new byte[]{0, 0, 0, 1}));
            byte[] hN = sha1(unsigned(N));
            byte[] hG = sha1(unsigned(G));
            for (int i = 0; i < hN.length; i++) {
                hN[i] ^= hG[i];
            }
            byte[] m1 = sha1(hN, sha1(user.getBytes(StandardCharsets.UTF_8)), salt, unsigned(aPub), unsigned(b), sessionKey);

            Map<String, Object> proof = new HashMap<>();
            proof.put("pk", unsigned(aPub));
            proof.put("proof", m1);
            NSDictionary proofReply = post(socket, proof);
            byte[] m2 = sha1(unsigned(aPub), m1, sessionKey);
            if (!Arrays.equals(m2, bytes(proofReply, "proof"))) {
                throw new IOException("Receiver proof does not match");
            }

            byte[] aesKey = Arrays.copyOf(sha512("Pair-Setup-AES-Key".getBytes(StandardCharsets.US_ASCII), sessionKey), 16);
            byte[] aesIv = Arrays.copyOf(sha512("Pair-Setup-AES-IV".getBytes(StandardCharsets.US_ASCII), sessionKey), 16);
            aesIv[15]++;
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, aesIv));
            byte[] sealed = gcm.doFinal(publicKey());
            Map<String, Object> epk = new HashMap<>();
            epk.put("epk", Arrays.copyOf(sealed, 32));
            epk.put("authTag", Arrays.copyOfRange(sealed, 32, 48));
            post(socket, epk);
        }
    }

    /** A socket on which /pair-verify succeeded; a receiver that does not know the identity throws. */
    public Socket openVerifiedSocket() throws Exception {
        Socket socket = openSocket();
        try {
            KeyPair ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            byte[] ephemeralKey = raw(ephemeral.getPublic().getEncoded());
            byte[] reply = sendRequest(socket, "/pair-verify", "application/octet-stream",
                    concat(new byte[]{1, 0, 0, 0}, ephemeralKey, publicKey()));
            if (reply.length < 96) {
                throw new IOException("Short pair-verify reply");
            }
            byte[] serverKey = Arrays.copyOf(reply, 32);
            byte[] littleEndian = serverKey.clone();
            littleEndian[31] &= 0x7f;
            for (int i = 0; i < 16; i++) {
                byte t = littleEndian[i];
                littleEndian[i] = littleEndian[31 - i];
                littleEndian[31 - i] = t;
            }
            PublicKey server = KeyFactory.getInstance("X25519").generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, littleEndian)));
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(ephemeral.getPrivate());
            agreement.doPhase(server, true);
            byte[] shared = agreement.generateSecret();
            Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
            ctr.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(sha512("Pair-Verify-AES-Key".getBytes(StandardCharsets.US_ASCII), shared), 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf(sha512("Pair-Verify-AES-IV".getBytes(StandardCharsets.US_ASCII), shared), 16)));
            // The receiver's encrypted signature uses up the first 64 bytes of the key stream.
            ctr.update(Arrays.copyOfRange(reply, 32, 96));
            Signature signature = Signature.getInstance("Ed25519");
            synchronized (PairingClient.class) {
                signature.initSign(identity.getPrivate());
            }
            signature.update(concat(ephemeralKey, serverKey));
            sendRequest(socket, "/pair-verify", "application/octet-stream", concat(new byte[4], ctr.update(signature.sign())));
            return socket;
        } catch (Exception e) {
            socket.close();
            throw e;
        }
    }

    private static byte[] raw(byte[] x509) {
        return Arrays.copyOfRange(x509, x509.length - 32, x509.length);
    }

    private NSDictionary post(Socket socket, Map<String, Object> body) throws Exception {
        byte[] reply = sendRequest(socket, "/pair-setup-pin", PLIST, BinaryPropertyListWriter.writeToArray(NSObject.fromJavaObject(body)));
        return reply.length == 0 ? new NSDictionary() : (NSDictionary) BinaryPropertyListParser.parse(reply);
    }

    private static byte[] bytes(NSDictionary dict, String key) throws IOException {
        NSObject value = dict.get(key);
        if (!(value instanceof NSData)) {
            throw new IOException("Pairing reply lacks " + key);
        }
        return ((NSData) value).bytes();
    }

    /** Raw 32-byte Ed25519 public key of the identity (the end of its X.509 encoding). */
    private static synchronized byte[] publicKey() throws Exception {
        if (identity == null) {
            identity = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        }
        return raw(identity.getPublic().getEncoded());
    }

    /** One HTTP/1.1 POST on the socket; returns the reply body, throws on a status other than 200. */
    public static byte[] sendRequest(Socket socket, String path, String contentType, byte[] data) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("POST ").append(path).append(" HTTP/1.1\r\n");
        sb.append("User-Agent: AirPlay/320.20\r\n");
        sb.append("Connection: keep-alive\r\n");
        if (contentType != null) {
            sb.append("Content-Type: ").append(contentType).append("\r\n");
        }
        sb.append("Content-Length: ").append(data == null ? 0 : data.length).append("\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        if (data != null) {
            out.write(data);
        }
        out.flush();

        InputStream in = socket.getInputStream();
        String status = readLine(in);
        int length = 0;
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("Connection closed");
            }
            read += n;
        }
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[1].equals("200")) {
            throw new IOException("POST " + path + " failed: " + status);
        }
        return body;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("US-ASCII");
    }

    private static byte[] randomBytes(SecureRandom random, int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** Left-padded with zeros to the length of N. */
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
