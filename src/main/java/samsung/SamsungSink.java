package samsung;

import android.net.Uri;
import android.util.Log;

import app.remote.ErrorInfo;
import app.remote.PlayerCallback;
import app.remote.ServiceInfo;
import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.AbstractSink;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.sinks.samsung.SamsungSinkManager;
import app.weltalor.util.CommonUtils;

import com.samsung.multiscreen.Player;

/**
 * Streams to the default media player of a Samsung TV, found through SamsungDiscovery. The TV
 * pulls the stream over HTTP; the service found by discovery tells where the TV is.
 */
public final class SamsungSink extends AbstractSink
{
	public static final String SINK_PREFIX = "Samsung";
	private ServiceInfo service;
	private volatile Player player;

	public SamsungSink(final String id)
	{
		super(id);
	}

	public SamsungSink(final String id, final ServiceInfo service)
	{
		super(id);
		this.service = service;
	}

	public void setService(final ServiceInfo service)
	{
		this.service = service;
	}

	public static StreamFormat getAudioFormat()
	{
		// 0 selects MP3, while 1, the default, and any other stored value select WAV.
		return WeltaLorApplication.preferences.getInt("samsung_audio_format", 1) == 0 ? StreamFormat.MP3 : StreamFormat.WAV;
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
		return SamsungSinkManager.class;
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
	public boolean startPlayback(final String streamURL, final String artworkURL, final String trackName, final String artistName, final StreamFormat streamFormat)
	{
		// A sink restored from the saved ids has no service until discovery finds the TV again.
		if (service == null)
		{
			CommonUtils.log(Log.ERROR, "No service known for " + this, null);
			return false;
		}

		final Player newPlayer = new Player(service, WeltaLorApplication.getAppContext().getString(R.string.app_name));
		player = newPlayer;
		newPlayer.playContent(Uri.parse(streamURL), trackName, artistName, Uri.parse(artworkURL), new PlayerCallback()
		{
			@Override
			public void onSuccess(final Object result)
			{
				CommonUtils.log(Log.DEBUG, "Sent play-command to " + SamsungSink.this, null);
			}

			@Override
			public void onError(final ErrorInfo error)
			{
				// A player that was let go in stopPlayback reports nothing.
				if (player == newPlayer)
				{
					setError(new Exception("Failed to start playback: " + error));
				}
			}
		});
		return true;
	}

	@Override
	public void stopPlayback()
	{
		final Player oldPlayer = player;
		player = null;

		if (oldPlayer != null)
		{
			oldPlayer.disconnect();
		}
	}
}
