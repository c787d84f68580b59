/*
 * Runs one of two blocking UDP loops for an AirPlay sink manager, chosen by the mode given at
 * construction: answering timing packets on the manager's timing socket, or resending cached audio
 * packets on its control socket. Both loops re-read the socket field from the manager on every
 * pass and stop once it is null. The manager ends a thread by nulling that field and closing the
 * socket; the blocked receive then throws, the error is swallowed, and the next null check exits.
 * Each loop parses packets in place in one reused buffer.
 */
package app.weltalor.sinks.airplay;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class AirPlayHandlerThread extends Thread {
	public final AirPlaySinkManager manager;
	public final int mode;
	
	public AirPlayHandlerThread(AirPlaySinkManager manager, String name, int mode) {
		super(name);
		this.mode = mode;
		this.manager = manager;
	}
	
    @Override
	public final void run() {
		final byte[] data;
		final DatagramPacket packet;
		// Mode 0 answers timing requests, any other mode serves resend requests on the control socket
		switch (mode) {
		case 0: {
		    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			data = new byte[32];
			packet = new DatagramPacket(data, data.length);
			while (true) {
				DatagramSocket socket = manager.timingSocket;
				if (socket == null) {
					break;
				}
				try {
					socket.receive(packet);
					long receiveTime = System.currentTimeMillis();
					if ((data[0] == (byte) 0x80) && (data[1] == (byte) 0xd2)) {
						long remoteTime = (AirPlaySinkManager.readUnsignedInt(24, data) << 32) + (AirPlaySinkManager.readUnsignedInt(28, data) & 0xFFFFFFFFL);
						synchronized (manager) {
							// The offset is set only once, on the first matching packet, under the
							// manager's lock: an upper word of 3,900,000,000 seconds against local
							// epoch seconds of 1,700,000,000 gives 2,200,000,000.
							if (manager.ntpTimeOffset == 0) {
								manager.ntpTimeOffset = (remoteTime >>> 32) - ((System.currentTimeMillis() / 1000));
							}
						}
						// The reply is built in the same buffer: the type byte is changed, the
						// sender's bytes 24..31 are echoed at 8..15, then the local receive and
						// send times go at 16 and 24. Sending the received packet returns it to
						// the address it came from.
						data[1] = (byte) 0xd3;
						System.arraycopy(data, 24, data, 8, 8);
						AirPlaySinkManager.writeLong(manager.toNtpTime(receiveTime), data, 16);
						AirPlaySinkManager.writeLong(manager.toNtpTime(System.currentTimeMillis()), data, 24);
						socket.send(packet);
					}
				} catch (Exception e) {
					// Ignore...
				}
			}
			CommonUtils.log(Log.DEBUG, "Finished timing-handler!", null);
		}
		break;
		default: {
		    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			data = new byte[12];
			packet = new DatagramPacket(data, data.length);
			AirPlaySession sessionToUse;
			int sequenceNumber;
			int counter;
			int currentSeqNum;
			final DatagramPacket resendPacket = new DatagramPacket(data, data.length);
			while (!Thread.interrupted()) {
				DatagramSocket socket = manager.controlSocket;
				if(socket == null)
					break;
				try {
					socket.receive(packet);
					sessionToUse = null;
					if ((data[0] == (byte) 0x80) && (data[1] == (byte) 0xd5)) {
						// Bytes 4..5 hold the first missing sequence number and bytes 6..7 the
						// count, both unsigned 16-bit; the count is then capped at 10 resends per
						// request.
						sequenceNumber = data[4] << 8 & 0xff00 | data[5] & 0xff;
						counter = data[6] << 8 & 0xff00 | data[7] & 0xff;
						CommonUtils.log(Log.INFO, "Resend-request for seqNum " + sequenceNumber + " and missed packets " + counter + " (actual: " + manager.sequenceNumber + ")", null);
						counter = Math.min(counter, 10);
						for (Object sinkObject : manager.sinks) {
							AirPlaySession sink = (AirPlaySession) sinkObject;
							// The session is found by matching the sender's address with each
							// session's control address; a request from any other address resends
							// nothing.
							if (packet.getSocketAddress().equals(sink.getControlAddress())) {
								sessionToUse = sink;
								break;
							}
						}
						if (sessionToUse != null) {
							for (int i = 0; i < counter; ++i) {
								currentSeqNum = sequenceNumber + i;
								// Sequence numbers wrap at 16 bits: start 65534 with count 4
								// resends 65534, 65535, 0 and 1.
								currentSeqNum = ((currentSeqNum > 65535) ? (currentSeqNum - 65536) : currentSeqNum);
								byte[] packetData;
								if (sessionToUse.shouldEncrypt()) {
									packetData = (byte[]) manager.sentEncryptedPackets.get(currentSeqNum);
								}
								else {
									packetData = (byte[]) manager.sentPackets.get(currentSeqNum);
								}
								if (packetData == null) {
									CommonUtils.log(Log.ERROR, "Cannot resend packet with seqNum " + currentSeqNum + " to sink " + sessionToUse + " as it does not exist in cache!", null);
									// Stops at the first packet missing from the cache, so later
									// numbers in the range are not resent either.
									break;
								}
								// Four header bytes go before the cached packet; the packet's
								// first four bytes are then overwritten with 0, 32 and the
								// sequence number, which is also written to bytes 2..3.
								byte[] toSend = new byte[packetData.length + 4];
								System.arraycopy(packetData, 0, toSend, 4, packetData.length);
								toSend[0] = (byte) 0x80;
								toSend[1] = (byte) 0xd6;
								toSend[4] = 0;
								toSend[5] = 32;
								toSend[6] = (byte) (currentSeqNum >> 8);
								toSend[7] = (byte) currentSeqNum;
								toSend[2] = toSend[6];
								toSend[3] = toSend[7];
								System.arraycopy(packetData, 4, toSend, 8, 4);
								resendPacket.setData(toSend);
								resendPacket.setSocketAddress(sessionToUse.getControlAddress());
								try {
									manager.controlSocket.send(resendPacket);
									CommonUtils.log(Log.DEBUG, "Resent seqNum " + currentSeqNum, null);
								} catch (IOException e) {
									CommonUtils.log(Log.ERROR, "Error while re-transmitting to sink " + sessionToUse + "!", e);
								}
							}
						}
					}
					else {
						CommonUtils.log(Log.DEBUG, "Unknown call on control-socket (data[0]:" + data[0] + " | data[1]:" + data[1] + ")", null);
					}
				} catch (Exception e) {
					// Ignore...
				}
			}
			CommonUtils.log(Log.DEBUG, "Finished control-handler!", null);
		}
		}
	}
	
}
