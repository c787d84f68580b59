/*
 * Streams ALAC audio to AirPlay sessions as RTP over UDP, with one set of stream state shared by
 * every session: sequence number, RTP timestamp, SSRC, AES cipher and the control and timing
 * sockets. connectSink sets that state up once under the lock, then passes the wrapped key, IV and
 * local ports to the session and starts its playback. sendAudio builds each packet, optionally
 * encrypts its payload, sends periodic sync packets and keep-alives, caches what it sent and
 * advances the counters. discoverSinks tears the shared state down once no session is connected,
 * connecting or disconnecting, so the next connectSink starts over.
 */
package app.weltalor.sinks.airplay;

import android.util.Base64;
import android.util.LruCache;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AirPlaySinkManager extends SinkManagerBase {
    /**
     * Set by connectSink after a session starts playback, so the next sendAudio sends a sync
     * packet outside the 125-packet schedule.
     */
    public boolean syncPending = false;
    /**
     * One packet object reused for every send; its data and address are replaced per session.
     */
    public final DatagramPacket audioPacket = new DatagramPacket(new byte[0], 0);
    /**
     * Maps the Integer sequence number to the plain RTP packet; connectSink creates it with room
     * for 1000 entries and discoverSinks sets it to null.
     */
    public LruCache sentPackets;
    public LruCache sentEncryptedPackets;
    /**
     * Advances by 352 per audio packet.
     */
    public volatile int rtpTime;
    /**
     * Wraps from 65535 back to 0.
     */
    public volatile int sequenceNumber;
    /**
     * Counts packets since the last start and drives the sync (every 125) and keep-alive (every
     * 1875) schedule.
     */
    public volatile int packetCount;
    public volatile int ssrc;
    public volatile boolean started = false;
    public Cipher cipher;
    public String encryptedAesKey;
    public String encodedAesIv;
    /**
     * connectSink resets this to 0; toNtpTime adds it to the whole seconds.
     */
    public long ntpTimeOffset;
    public DatagramSocket controlSocket;
    public DatagramSocket timingSocket;

    // Seconds go into the high 32 bits, the millisecond fraction into the low 32 bits.
    public final long toNtpTime(long millis) {
        // 4294967 is about 2^32/1000, so milliseconds scale to a 32-bit fraction; for example,
        // 1500 ms with offset 0 gives 1 in the high word and 500*4294967 = 2147483500, about half
        // of 2^32, in the low word.
        return (this.ntpTimeOffset + (millis / 1000)) << 32 | ((millis % 1000) * 4294967);
    }

    /**
     * Builds an RSA public key from the embedded modulus and exponent and encrypts data with OAEP
     * padding; connectSink uses it to wrap the AES key that goes to each session.
     */
    public static byte[] encryptWithRsa(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] modulusBytes = Base64.decode("59dE8qLieItsH1WgjrcFRKj6eUWqi+bGLOX1HL3U3GhC/j0Qg90u3sG/1CUtwC5vOYvfDmFI6oSFXi5ELabWJmT2dKHzBJKa3k9ok+8t9ucRqMd6DZHJ2YCCLlDRKSKv6kDqnw4UwPdpOMXziC/AMj3Z/lUVX1G7WSHCAWKf1zNS1eLvqr+boEjXuBOitnZ/bDzPHrTOZz0Dew0uowxf/+sG+NCK3eQJVxqcaJ/vEHKIVd2M+5qL71yJQ+87X6oV3eaYvt3zWZYD6z5vYTcrtij2VZ9Zmni/UAaHqn9JdsBWLUEpVviYnhimNVvYFZeCXg/IdTQ+x4IRdiXNv5hEew==", Base64.DEFAULT);
        byte[] exponentBytes = Base64.decode("AQAB", Base64.DEFAULT);
        BigInteger modulus = new BigInteger(1, modulusBytes);
        BigInteger exponent = new BigInteger(1, exponentBytes);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        Cipher cipherInstance = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
        cipherInstance.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipherInstance.doFinal(data);
    }

    @Override
    public final void sendAudio(byte[] data, int length, boolean isAlac, boolean isMp3) {
        // Nothing is sent for non-ALAC audio or before connectSink has set up the shared state.
        if (!isAlac || !started) {
            return;
        }
        // Twelve header bytes come first: byte 0 is 0x80 (RTP version 2), 2-3 and 4-7 are filled
        // below, and 8-11 hold the SSRC.
        byte[] packet = new byte[length + 12];
        packet[0] = Byte.MIN_VALUE;
        // The first packet carries the RTP marker bit.
        packet[1] = (byte) (this.packetCount == 0 ? 224 : 96);
        writeInt(this.ssrc, packet, 8);
        System.arraycopy(data, 0, packet, 12, length);
        byte[] encryptedPacket = null;
        // The encrypted copy is built once, for the first connected session that wants encryption,
        // and is then shared by every such session.
        for (Object sinkObject : this.sinks) {
            AirPlaySession airPlaySession = (AirPlaySession) sinkObject;
            if (airPlaySession.getState() == SinkState.CONNECTED && airPlaySession.shouldEncrypt()) {
                encryptedPacket = new byte[length + 12];
                System.arraycopy(packet, 0, encryptedPacket, 0, 12);
                // AES/CBC/NoPadding accepts only multiples of 16 bytes; for length 1000, remainder
                // is 8 and blockLength 992. doFinal returns the cipher to its initialized state,
                // so each packet starts again from the same IV.
                int remainder = length % 16;
                int blockLength = length - remainder;
                // Only whole AES blocks are encrypted, the trailing bytes are copied unchanged.
                try {
                    this.cipher.doFinal(data, 0, blockLength, encryptedPacket, 12);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                System.arraycopy(data, blockLength, encryptedPacket, 12 + blockLength, remainder);
                break;
            }
        }
        // The sync goes out before this packet's header is filled, carrying the rtpTime of the
        // packet about to be sent; with 352 frames per packet, 125 packets are 44000 frames, about
        // one second at 44100 Hz. Send errors are ignored and the pending flag is cleared anyway.
        if (this.syncPending || this.packetCount % 125 == 0) {
            try {
                sendSyncPacket();
            } catch (IOException e) {
            }
            this.syncPending = false;
        }
        // 1875 packets are 660000 frames, about 15 seconds at 44100 Hz; packet 0 also triggers it.
        if (this.packetCount % 1875 == 0) {
            for (Object sinkObject : this.sinks) {
                AirPlaySession airPlaySession = (AirPlaySession) sinkObject;
                if (airPlaySession.getState() == SinkState.CONNECTED) {
                    airPlaySession.sendKeepAlive();
                }
            }
        }
        if (encryptedPacket != null) {
            encryptedPacket[2] = (byte) (this.sequenceNumber >> 8);
            encryptedPacket[3] = (byte) this.sequenceNumber;
            writeInt(this.rtpTime, encryptedPacket, 4);
            // The LruCache drops the oldest entries once more than 1000 are held.
            this.sentEncryptedPackets.put(Integer.valueOf(this.sequenceNumber), encryptedPacket);
        }
        packet[2] = (byte) (this.sequenceNumber >> 8);
        packet[3] = (byte) this.sequenceNumber;
        writeInt(this.rtpTime, packet, 4);
        this.sentPackets.put(Integer.valueOf(this.sequenceNumber), packet);
        for (Object sinkObject : this.sinks) {
            AirPlaySession airPlaySession = (AirPlaySession) sinkObject;
            try {
                if (airPlaySession.getState() == SinkState.CONNECTED) {
                    // Each session gets the encrypted or plain packet according to its own
                    // setting.
                    this.audioPacket.setData(airPlaySession.shouldEncrypt() ? encryptedPacket : packet);
                    this.audioPacket.setSocketAddress(airPlaySession.getServerAddress());
                    airPlaySession.getAudioSocket().send(this.audioPacket);
                    airPlaySession.setRtpTime(this.rtpTime);
                }
            } catch (IOException e) {
                airPlaySession.setError(e);
            } catch (Exception e) {
                CommonUtils.log(6, "Exception while sending audio-packet to sink " + airPlaySession + "!", e);
            }
        }
        this.sequenceNumber++;
        if (this.sequenceNumber > 65535) {
            this.sequenceNumber = 0;
        }
        this.rtpTime += 352;
        this.packetCount++;
    }

    /**
     * Sends one 20-byte sync packet through the shared controlSocket to each session that has a
     * control address. Bytes 1-3 are fixed, 4-7 hold the delayed timestamp, 8-15 the NTP time and
     * 16-19 the current rtpTime.
     */
    public final void sendSyncPacket() throws IOException {
        byte[] syncData = new byte[20];
        DatagramPacket datagramPacket = new DatagramPacket(syncData, 20);
        syncData[0] = Byte.MIN_VALUE;
        syncData[1] = -44;
        syncData[2] = 0;
        syncData[3] = 7;
        // buffer_time is in seconds, default 2.0, giving 88200 frames.
        int bufferFrames = (int) (WeltaLorApplication.preferences.getFloat("buffer_time", 2.0f) * 44100.0f);
        writeInt(this.rtpTime, syncData, 16);
        for (Object sinkObject : this.sinks) {
            AirPlaySession airPlaySession = (AirPlaySession) sinkObject;
            InetSocketAddress controlAddress = airPlaySession.getControlAddress();
            if (controlAddress != null) {
                datagramPacket.setSocketAddress(controlAddress);
                // Example: rtpTime 400000, buffer 88200 frames and a 0.5 s individual delay (22050
                // frames) write 400000 - 88200 - 22050 = 289750.
                int individualDelayFrames = (int) (airPlaySession.getIndividualDelayInSeconds() * 44100.0f);
                writeInt(this.rtpTime - bufferFrames - individualDelayFrames, syncData, 4);
                // The first sync to a session uses 0x90 in byte 0 instead of 0x80.
                syncData[0] = (byte) (airPlaySession.firstSyncPacket ? -112 : Byte.MIN_VALUE);
                // The NTP time is taken per session, so each packet carries its own send moment.
                writeLong(toNtpTime(System.currentTimeMillis()), syncData, 8);
                this.controlSocket.send(datagramPacket);
                airPlaySession.firstSyncPacket = false;
            }
        }
    }

    @Override
    public final void disconnectSink(AudioSink audioSink, boolean stopMedia) {
        ((AirPlaySession) audioSink).disconnect(stopMedia, this.sequenceNumber, this.rtpTime);
    }

    /**
     * Teardown happens only when no session is connected, connecting or disconnecting; clearing
     * started makes sendAudio drop audio until connectSink sets everything up again.
     */
    @Override
    public final void discoverSinks() {
        if (hasSinkInState(SinkState.CONNECTED) || hasSinkInState(SinkState.CONNECTING) || hasSinkInState(SinkState.DISCONNECTING)) {
            return;
        }
        synchronized (this) {
            if (this.started) {
                this.started = false;
                if (this.controlSocket != null) {
                    this.controlSocket.close();
                }
                if (this.timingSocket != null) {
                    this.timingSocket.close();
                }
                this.timingSocket = null;
                this.controlSocket = null;
                this.sentEncryptedPackets = null;
                this.sentPackets = null;
            }
        }
    }

    @Override
    public final boolean needsAlacAudio() {
        return hasSinkInState(SinkState.CONNECTED);
    }

    @Override
    public final void connectSink(AudioSink audioSink) {
        AirPlaySession airPlaySession = (AirPlaySession) audioSink;
        synchronized (this) {
            if (!this.started) {
                this.started = true;
                try {
                    SecureRandom secureRandom = new SecureRandom();
                    try {
                        byte[] keyBytes = new byte[16];
                        byte[] ivBytes = new byte[16];
                        secureRandom.nextBytes(keyBytes);
                        secureRandom.nextBytes(ivBytes);
                        this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
                        this.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
                        this.encryptedAesKey = Base64.encodeToString(encryptWithRsa(keyBytes), Base64.NO_PADDING | Base64.NO_WRAP);
                        this.encodedAesIv = Base64.encodeToString(ivBytes, Base64.NO_PADDING | Base64.NO_WRAP);
                        // Starting sequence number falls in 0..8191 and rtpTime in 308700..396899.
                        this.sequenceNumber = secureRandom.nextInt(8192);
                        this.rtpTime = secureRandom.nextInt(88200) + 308700;
                        this.ssrc = secureRandom.nextInt();
                        this.packetCount = 0;
                        this.ntpTimeOffset = 0L;
                        this.sentPackets = new LruCache(1000);
                        this.sentEncryptedPackets = new LruCache(1000);
                        // Ports are tried upward from 6001 until a bind succeeds or 65000 is
                        // reached; timing starts one past the control port, so if 6001 is busy,
                        // control gets 6002 and timing tries 6003.
                        int controlPort = 6001;
                        do {
                            try {
                                this.controlSocket = new DatagramSocket(controlPort);
                            } catch (Exception e) {
                                CommonUtils.log(4, "Port " + controlPort + " cannot be used for controlSocket due to exception, trying another one: " + e, null);
                                controlPort++;
                            }
                        } while (this.controlSocket == null && controlPort < 65000);
                        int timingPort = controlPort + 1;
                        do {
                            try {
                                this.timingSocket = new DatagramSocket(timingPort);
                            } catch (Exception e) {
                                CommonUtils.log(4, "Port " + timingPort + " cannot be used for timingSocket due to exception, trying another one: " + e, null);
                                timingPort++;
                            }
                        } while (this.timingSocket == null && timingPort < 65000);
                        // Reached when either scan ran out of ports.
                        if (this.controlSocket == null || this.timingSocket == null) {
                            throw new IllegalStateException("Can't open ports");
                        }
                        // The two handler threads are started only after both sockets are open,
                        // each given this manager and a type code of 0 or 1.
                        new AirPlayHandlerThread(this, "weltalor-airtunes-timer", 0).start();
                        new AirPlayHandlerThread(this, "weltalor-airtunes-control", 1).start();
                    } catch (GeneralSecurityException e) {
                        throw new RuntimeException(e);
                    }
                } catch (Exception e) {
                    this.started = false;
                    CommonUtils.log(6, "Exception while starting AirPlay!", e);
                }
            }
        }
        // Read outside the lock; a failed setup is reported as an error on this session.
        if (!this.started) {
            airPlaySession.setError(new IOException("Failed to start AirPlay"));
            return;
        }
        airPlaySession.setConnectionParams(this.encryptedAesKey, this.encodedAesIv, this.controlSocket.getLocalPort(), this.timingSocket.getLocalPort());
        airPlaySession.connect();
        // A session that is connected or still connecting starts playback at the shared counters,
        // and syncPending forces a sync with the next packet.
        if (airPlaySession.getState() == SinkState.CONNECTED || airPlaySession.getState() == SinkState.CONNECTING) {
            airPlaySession.startPlayback(this.sequenceNumber, this.rtpTime);
            this.syncPending = true;
        }
    }

    /**
     * Writes eight bytes big-endian, most significant first.
     */
    public static void writeLong(long value, byte[] buffer, int offset) {
        buffer[offset + 0] = (byte) (((int) (value >>> 56)) >> 0);
        buffer[offset + 1] = (byte) (((int) (value >>> 48)) >> 0);
        buffer[offset + 2] = (byte) (((int) (value >>> 40)) >> 0);
        buffer[offset + 3] = (byte) (((int) (value >>> 32)) >> 0);
        buffer[offset + 4] = (byte) (((int) (value >>> 24)) >> 0);
        buffer[offset + 5] = (byte) (((int) (value >>> 16)) >> 0);
        buffer[offset + 6] = (byte) (((int) (value >>> 8)) >> 0);
        buffer[offset + 7] = (byte) (((int) value) >> 0);
    }

    public static long readUnsignedInt(int offset, byte[] buffer) {
        // The first byte is widened to long before shifting, so values above 2^31 stay positive;
        // bytes FF FF FF FF read as 4294967295.
        return ((long) (buffer[offset] & 255) << 24) + ((buffer[offset + 1] & 255) << 16) + ((buffer[offset + 2] & 255) << 8) + (buffer[offset + 3] & 255);
    }

    /**
     * Writes the int as four bytes big-endian.
     */
    public static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset + 0] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }
}
