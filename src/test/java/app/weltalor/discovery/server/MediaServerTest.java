/*
 * Enables the media-server setting and starts the app's UPnP side, then finds the announced device
 * over SSDP by the uuid the app stored. It reads the device description to get the
 * ContentDirectory control URL and sends a SOAP Browse for the children of object 1. It expects
 * one res per stream format, in the order LPCM, MP3, WAV. It then pulls the WAV res over a raw
 * socket. A background reader collects 256 KiB of the body, which must start with RIFF and carry
 * the captured tone.
 */
package app.weltalor.discovery.server;

import static app.weltalor.sinks.dlna.UpnpApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.dlna.UpnpApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.upnp.UpnpStandIn;

/**
 * With "media server" on, the app announces its own MediaServer: a control point on this machine
 * finds it over SSDP, browses its ContentDirectory (one track per stream format) and pulls a track,
 * which streams the captured audio.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    /**
     * Used three ways: to find the service in the description, in the SOAPACTION header, and as
     * the Browse element's namespace.
     */
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

    @Test
    public void browseListsFormatsAndPullStreamsCapturedAudio() throws Exception {
        // commit() writes synchronously, so the setting is stored before the app starts.
        WeltaLorApplication.preferences.edit().putBoolean("enableMediaServer", true).commit();
        UpnpApp.start();
        // The app stores "uuid" only once its device exists, and the SSDP search below targets
        // that uuid.
        waitUntil(() -> WeltaLorApplication.preferences.contains("uuid"));
        String location = UpnpStandIn.search("uuid:" + WeltaLorApplication.preferences.getString("uuid", null));
        assertNotNull("media server not announced", location);

        URI base = URI.create(location);
        HttpURLConnection description = (HttpURLConnection) base.toURL().openConnection();
        String xml = new String(description.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Lazily matches from this service's type to the first controlURL after it; DOTALL lets
        // the match cross line breaks.
        Matcher service = Pattern.compile(Pattern.quote(CONTENT_DIRECTORY) + "</serviceType>.*?<controlURL>(.*?)</controlURL>", Pattern.DOTALL).matcher(xml);
        assertTrue(xml, service.find());

        // The control URL may be relative, so it is resolved against the description's location.
        HttpURLConnection browse = (HttpURLConnection) base.resolve(service.group(1)).toURL().openConnection();
        browse.setDoOutput(true);
        browse.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        browse.setRequestProperty("SOAPACTION", "\"" + CONTENT_DIRECTORY + "#Browse\"");
        // RequestedCount 0 asks the ContentDirectory for all children in one answer.
        browse.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\""
                + CONTENT_DIRECTORY + "\"><ObjectID>1</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        String answer = new String(browse.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher result = Pattern.compile("<Result>(.*?)</Result>", Pattern.DOTALL).matcher(answer);
        assertTrue(answer, result.find());
        List<String> tracks = new ArrayList<>();
        // The Result element carries escaped DIDL-Lite, so it is unescaped before its res elements
        // are matched.
        Matcher res = Pattern.compile("<res [^>]*>(.*?)</res>").matcher(UpnpStandIn.unescape(result.group(1)));
        while (res.find()) {
            // Keeps the text after the last slash, e.g. "a/b/WeltaLor.MP3" becomes "WeltaLor.MP3".
            tracks.add(res.group(1).replaceAll("^.*/", ""));
        }
        assertEquals(List.of("WeltaLor.LPCM", "WeltaLor.MP3", "WeltaLor.WAV"), tracks);

        // The greedy leading ".*" makes the match take the last res whose URL ends in .WAV.
        URI wav = URI.create(UpnpStandIn.unescape(result.group(1)).replaceAll("(?s).*<res [^>]*>([^<]*\\.WAV)</res>.*", "$1"));
        try (Socket pull = new Socket(wav.getHost(), wav.getPort())) {
            pull.getOutputStream().write(("GET " + wav.getPath() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = pull.getInputStream();
            StringBuilder headers = new StringBuilder();
            // Reads the headers one byte at a time, so the stream is left exactly at the first
            // body byte.
            while (!headers.toString().endsWith("\r\n\r\n")) {
                headers.append((char) in.read());
            }
            assertTrue(headers.toString(), headers.toString().startsWith("HTTP/1.1 200 OK"));
            // The pull is a new sink: its connection starts capture through the app's broadcasts.
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    // Stops at end of stream or once 262144 bytes (256 KiB) are held, and may
                    // overshoot by up to one buffer; the lock keeps writes apart from the snapshot
                    // taken below.
                    for (int n; received.size() < 262144 && (n = in.read(buffer)) > 0; ) {
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (IOException closed) {
                    // the test ends
                }
            }).start();
            // Blocks until the reader thread has collected the full 256 KiB.
            waitUntil(() -> received.size() >= 262144);
            byte[] audio;
            synchronized (received) {
                audio = received.toByteArray();
            }
            assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
            UpnpApp.assertTone(audio, 262144, "WAV");
        }
    }
}
