/*
 * Serves DACP remote-control requests over HTTP on a free port and publishes that port over DNS-SD
 * for each AirPlay session. A GET to /ctrl-int/1/<command> is tied to a session through its
 * active-remote header, then turned into a mute toggle or volume step on that session, or a
 * system-wide media key press. Registrations live in a static map keyed by the session's
 * active-remote value and shared by every instance.
 */
package app.weltalor.sinks.airplay;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.util.CommonUtils;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.TXTRecord;

import app.weltalor.compat.CompatDelegate;

import android.support.v4.media.MediaUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DacpHttpServer extends NanoHTTPD
{
	/**
	 * Group 1 captures the command word; matches() needs the whole URI to fit, so a trailing slash
	 * or extra path segment gives 404.
	 */
	public static final Pattern commandPattern = Pattern.compile("\\/ctrl-int\\/1\\/(\\w+)");
	public static final ConcurrentHashMap<Object, DNSSDRegistration> registrations = new ConcurrentHashMap<>();
	
	public DacpHttpServer() {
		// Any free port; the listener is a daemon thread, so it never keeps the process alive.
		super(0);
		try {
			start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		} catch (Throwable thrown) {
			// Rethrows the checked exception from start without declaring it, so a failed start
			// makes construction fail.
			throw sneakyThrow(thrown);
		}
	}
	
	public static void sendMediaKey(int keyCode) {
		final AudioManager audioManager = (AudioManager) WeltaLorApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		// A down event followed by an up event, so receivers see one complete press.
		audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
	
	@Override
	public final Response serve(IHTTPSession session) {
		
		final Method method = session.getMethod();
		final String requestUri = session.getUri();
		CommonUtils.log(Log.DEBUG, "Received DACP-command: " + requestUri, null);
		if (method == Method.GET) {
			final Matcher matcher = commandPattern.matcher(requestUri);
			if(matcher.matches()) {
				// A request without this header, or whose value matches no session's active-remote
				// in string form, falls through to 404.
				final String activeRemote = session.getHeaders().get("active-remote");
				if(activeRemote != null) {
					AirPlaySession foundSinkSession = null;
					final List<AudioSink> airPlaySessions = SinkManager.getSinksOfClass(AirPlaySession.class);
					for (AudioSink sink : airPlaySessions) {
						AirPlaySession airPlaySession = (AirPlaySession) sink;
						if (String.valueOf(airPlaySession.getActiveRemote()).equals(activeRemote)) {
							foundSinkSession = airPlaySession;
							break;
						}
					}
					if(foundSinkSession != null) {
						// Upper-cased with Locale.ROOT so parsing does not depend on the device
						// locale; an IllegalArgumentException while parsing or handling is logged
						// and answered with 204 carrying a text body.
						final String command = matcher.group(1).toUpperCase(Locale.ROOT);
						try {
							final int dacpCommand = MediaUtils.parseDacpCommand(command);
							CommonUtils.log(Log.DEBUG, "Received DACP-command: " + MediaUtils.toDacpCommandName(dacpCommand), null);
							// Only the mute and volume cases send this broadcast, and it is
							// limited to the app's own package.
							final Intent volumeChangedBroadcastIntent = new Intent("app.weltalor.BROADCAST_ACTION_VOLUME_CHANGED");
							volumeChangedBroadcastIntent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
							// Cases use the parsed value minus one; a value with no case does
							// nothing but is still answered with 204.
							switch (dacpCommand - 1) {
								case 2:
									foundSinkSession.setMute(!foundSinkSession.isMuted());
									WeltaLorApplication.getAppContext().sendBroadcast(volumeChangedBroadcastIntent);
									break;
								case 3:
									sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
									break;
								case 4:
									sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
									break;
								case 5:
									sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
									break;
								case 6:
									sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
									break;
								case 7:
									sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
									break;
								case 8:
									sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
									break;
								case 9:
									sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
									break;
								case 11:
									// The step comes from the volume_steps preference, default 5,
									// and the result is clamped to 0..100: volume 3 lowered by 5
									// gives 0.
									foundSinkSession.setVolume(Math.max(0, foundSinkSession.getVolume() - WeltaLorApplication.preferences.getInt("volume_steps", 5)));
									WeltaLorApplication.getAppContext().sendBroadcast(volumeChangedBroadcastIntent);
									break;
								case 12:
									// Raising 98 by 5 gives 100.
									foundSinkSession.setVolume(Math.min(100, foundSinkSession.getVolume() + WeltaLorApplication.preferences.getInt("volume_steps", 5)));
									WeltaLorApplication.getAppContext().sendBroadcast(volumeChangedBroadcastIntent);
									break;
								default:
							}
						} catch(IllegalArgumentException e) {
							CommonUtils.log(Log.ERROR, "Got exception while handling DACP-command '" + command + "'!", e);
							return newFixedLengthResponse(
									Response.Status.NO_CONTENT,
									"text/plain",
									"Got exception while handling DACP-command '" + command + "'!");
						}
						return newFixedLengthResponse(
								Response.Status.NO_CONTENT,
								"application/x-dmap-tagged",
								null);
					}
					else {
						CommonUtils.log(Log.ERROR, "Didn't find matching session for request: " + session.getHeaders(), null);
					}
				}
			}
		}
		// Every request that is not a matched GET with a known session ends here.
		return newFixedLengthResponse(
				Response.Status.NOT_FOUND,
				"text/plain",
				"Not Found");
	}
	
	/**
	 * Synchronized on this instance so two calls for the same session cannot both pass the
	 * containsKey check. Publishes a service named from a fixed prefix plus the session's DACP id,
	 * of type _dacp._tcp, on this server's listening port with an empty TXT record. On
	 * DNSSDException nothing is stored, so a later call tries again.
	 */
	public final synchronized void registerDacpServer(final AirPlaySession sink) {
		if (!registrations.containsKey(sink.getActiveRemote())) {
			final TXTRecord txtRecord = new TXTRecord();
			try {
				CommonUtils.log(Log.DEBUG, "Registering DACP-server", null);
				registrations.put(
						sink.getActiveRemote(),
						DNSSD.register(
								0,
								0,
								"iTunes_Ctrl_" + sink.getDacpId(),
								"_dacp._tcp",
								null,
								null,
								getListeningPort(),
								txtRecord,
								new CompatDelegate(29, this)));
			} catch (DNSSDException e) {
				e.printStackTrace();
			}
		}
		else {
			CommonUtils.log(Log.WARN, "DACP-server already published via NSD!", null);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
