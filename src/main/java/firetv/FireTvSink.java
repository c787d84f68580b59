/*
 * Drives a network media receiver over short-lived TCP connections. Each command opens a socket
 * through createConnection, which sends an HTTP/1.0 POST handshake and checks for a 200 status,
 * then writes one binary message built as a hex string and closes the socket. startPlayback builds
 * that message from the stream URL and two JSON blobs describing the track and the sending Android
 * device, using thriftLength and toHex for length-prefixed hex fields. The audio format comes from
 * a shared preference, and metadata, artwork, volume and mute are reported as unsupported.
 */
package firetv;

import android.os.Build;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.firetv.FireTvSinkManager;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.sinks.AbstractSink;
import app.weltalor.util.CommonUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class FireTvSink extends AbstractSink
{
	public static final String SINK_PREFIX = "FireTv";

	public FireTvSink(final String address)
	{
		super(address);
	}

	/**
	 * Returns an open socket that has passed the handshake, and the caller must close it. On any
	 * I/O failure, including a null status line or one lacking "HTTP/1.0 200 OK", the socket is
	 * closed here and the exception is rethrown.
	 */
	private Socket createConnection() throws IOException
	{
		Socket clientSocket = null;

		try
		{
			CommonUtils.log(Log.ERROR, "Establishing connection to " + this, null);

			clientSocket = new Socket(getAddress(), getPort());
			final OutputStream outputStream = clientSocket.getOutputStream();

			final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
			writer.write("POST /whisperlink HTTP/1.0\r\n" +
					"x-amzn-dev-uuid:9FE46B7B99429F6C74709C06CF07D21B\r\n" +
					"x-amzn-dev-name:\r\n" +
					"x-amzn-dev-type:0\r\n" +
					"x-amzn-dev-version:0\r\n" +
					"x-amzn-svc-uuid:amzn.thin.pl\r\n" +
					"x-amzn-svc-version:0\r\n" +
					"x-amzn-channel:inet\r\n" +
					"x-amzn-connection-id:6916\r\n" +
					"x-amzn-connection-version:0\r\n" +
					"x-amzn-connection-metadata:{\"unsecurePort\":46638,\"securePort\":0}\r\n" +
					"x-amzn-svc-hash:S/FRy5cPXE\r\n" +
					"\r\n");
			writer.flush();

			// Reads with the platform default charset, and only the status line is inspected.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			final String httpResult = reader.readLine();

			if (httpResult == null || !httpResult.contains("HTTP/1.0 200 OK"))
			{
				throw new IOException("Device returned wrong status: " + httpResult);
			}

			reader.readLine(); // skip the line following the status line

			return clientSocket;
		}
		catch (final IOException e)
		{
			CommonUtils.log(Log.ERROR, "Failed to connect to " + this, e);

			if (clientSocket != null)
			{
				try
				{
					clientSocket.close();
				}
				catch (final IOException ignore)
				{
				}
			}

			throw e;
		}
	}

	/**
	 * Reads the stored preference, which defaults to 1 when unset: 0 gives MP3, while 1 and any
	 * other value give WAV.
	 */
	public static StreamFormat getAudioFormat()
	{
		final int preference = WeltaLorApplication.preferences.getInt("firetv_audio_format", 1);

		switch (preference)
		{
			case 0:
				return StreamFormat.MP3;
			case 1:
				return StreamFormat.WAV;
		}

		return StreamFormat.WAV;
	}

	@Override
	public float getGlobalProtocolDelayInSeconds()
	{
		return 0;
	}

	@Override
	public String getSinkPrefix()
	{
		return SINK_PREFIX;
	}

	@Override
	public StreamFormat getSinkAudioFormat()
	{
		return getAudioFormat();
	}

	@Override
	public Class<? extends SinkManagerBase> getSinkManagerClass()
	{
		return FireTvSinkManager.class;
	}

	/**
	 * Metadata, artwork, volume and mute all report false, so the matching setters below are left
	 * empty.
	 */
	@Override
	public boolean isSupportsMetaData()
	{
		return false;
	}

	@Override
	public boolean isSupportsArtwork()
	{
		return false;
	}

	@Override
	public boolean supportsVolumeControl()
	{
		return false;
	}

	@Override
	public boolean supportsMuting()
	{
		return false;
	}

	@Override
	public void sendVolumeCommand(final int volume)
	{
	}

	@Override
	public void sendMuteCommand(final boolean mute)
	{
	}

	@Override
	public void setMeta(final String title, final String artist, final String album)
	{
	}

	@Override
	public void setArtwork(final byte[] artworkBytes)
	{
	}

	/**
	 * Returns true once the message is flushed. No reply is read, so true does not confirm
	 * playback. Any exception is logged and gives false, and the finally block closes the socket
	 * in every case.
	 */
	@Override
	public boolean startPlayback(final String streamURL, final String artworkURL, final String trackName, final String artistName, final StreamFormat streamFormat)
	{
		Socket clientSocket = null;

		try
		{
			clientSocket = createConnection();

			CommonUtils.log(Log.ERROR, "Sending play-command to " + this, null);

			// Android's org.json escapes forward slashes as \/, so the replace puts plain slashes
			// back into URLs and MIME types before hex encoding.
			final String track = new JSONObject()
					.put("description", artistName)
					.put("noreplay", true)
					.put("poster", artworkURL)
					.put("title", trackName)

					.put("type", streamFormat.mimeType)
					.toString().replace("\\/", "/");

			final String device = new JSONObject()
					.put("Manufacturer", Build.MANUFACTURER)
					.put("DeviceModel", Build.MODEL)
					.put("OSVersion", "Android-" + Build.VERSION.RELEASE)
					.put("PackageName", "Android-app.weltalor")
					.put("FlingSDKVersion", "Android-1.3.1")
					.put("Uuid", "9FE46B7B99429F6C74709C06CF07D21B")
					.toString().replace("\\/", "/");

			// The hex for each JSON or URL field is preceded by its length in UTF-8 bytes, written
			// as four bytes of hex, so 26 becomes "0000001a".
			final String cmdString = "800100010000000E7365744D65646961536F757263650000000" +
					"10B0001" + thriftLength(streamURL) +
					toHex(streamURL) +
					"0B0002" + thriftLength(track) +
					toHex(track) +
					"020003010200" +
					"04000B0005" + thriftLength(device) +
					toHex(device) +
					"00";

			final OutputStream os = clientSocket.getOutputStream();

			os.write(hexStringToByteArray(cmdString));
			os.flush();

			return true;
		}
		catch (java.lang.Exception e)
		{
			CommonUtils.log(Log.ERROR, "Failed to start playback on " + this, e);

			return false;
		}
		finally
		{
			if (clientSocket != null)
			{
				try
				{
					clientSocket.close();
				}
				catch (final IOException ioe)
				{
					// ignore
				}
			}
		}
	}

	/**
	 * Sends a fixed message on a fresh connection. Failures are only logged, so the caller gets no
	 * sign that the stop did not arrive.
	 */
	@Override
	public void stopPlayback()
	{
		Socket clientSocket = null;

		try
		{
			clientSocket = createConnection();

			CommonUtils.log(Log.ERROR, "Sending stop-command to " + this, null);

			final OutputStream os = clientSocket.getOutputStream();

			os.write(hexStringToByteArray("800100010000000473746f700000000100"));
			os.flush();
		}
		catch (final IOException e)
		{
			CommonUtils.log(Log.ERROR, "Failed to stop playback on " + this, e);
		}
		finally
		{
			if (clientSocket != null)
			{
				try
				{
					clientSocket.close();
				}
				catch (final IOException ignore)
				{
					// ignore
				}
			}
		}
	}

	/**
	 * Turns each pair of hex digits into one byte, high digit first, so "0B" becomes 11. The input
	 * must have even length, or charAt throws on the last odd character.
	 */
	private byte[] hexStringToByteArray(final String s)
	{
		final int len = s.length();
		final byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}

		return data;
	}

	/**
	 * Counts UTF-8 bytes, not chars, so "abc" gives "00000003" and a lone "é" gives "00000002".
	 */
	private String thriftLength(final String string)
	{
		return String.format("%08x", string.getBytes(StandardCharsets.UTF_8).length);
	}

	/**
	 * Reads the UTF-8 bytes as one positive big integer and formats it as lowercase hex,
	 * left-padded with zeros to at least 40 digits.
	 */
	private String toHex(final String string)
	{
		return String.format("%040x", new java.math.BigInteger(1, string.getBytes(StandardCharsets.UTF_8)));
	}
}
