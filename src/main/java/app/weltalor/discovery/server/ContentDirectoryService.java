/*
 * UPnP ContentDirectory that serves one fixed tree: root "0", folder "1", and one MusicTrack per
 * StreamFormat, each with an HTTP URL on this device. Browsing the children of any object other
 * than "0" opens a ServerSocket if none is open. Its port comes from the "proxySinkPort"
 * preference, falls back to any free port, and is saved back. A thread then accepts connections
 * and turns each socket into a ServerSink that SinkManager adds and connects. cleanUp closes the
 * socket, which ends that thread, and the next such browse opens a new one.
 */
package app.weltalor.discovery.server;

import android.content.SharedPreferences;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.AbstractSink;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.MusicTrack;

import placeholder.ServerSink;

public class ContentDirectoryService extends AbstractContentDirectoryService {

    /**
     * Shared by all instances and guarded by the class lock in cleanUp and browse; null means
     * nothing is listening.
     */
    private static ServerSocket serverSocket;

    /**
     * A static synchronized method locks the same class monitor as the block in browse, so closing
     * and opening cannot interleave.
     */
    public static synchronized void cleanUp() {
        if (serverSocket != null) {
            try {
                CommonUtils.log(3, "Stopping server..", null);
                // Closing makes the accept() blocked in acceptConnections throw, which ends its
                // loop.
                serverSocket.close();
                CommonUtils.log(3, "Server stopped!", null);
            } catch (IOException e) {
                CommonUtils.log(6, "Exception while stopping server!", e);
            }
            // Set to null even when close failed, so the next browse of the track list creates a
            // fresh socket.
            serverSocket = null;
        }
    }

    @Override
    public BrowseResult browse(final String objectID, final BrowseFlag browseFlag, final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderBy) throws ContentDirectoryException {
        try {
            final String defaultStreamingTitle = WeltaLorApplication.getAppContext().getString(R.string.default_streaming_title);
            final String appName = WeltaLorApplication.getAppContext().getString(R.string.app_name);
            final DIDLContent didl = new DIDLContent();

            if (BrowseFlag.METADATA.equals(browseFlag)) {
                // METADATA always describes root "0" with parent "-1" and one child, whatever
                // objectID was asked for.
                final StorageFolder root = new StorageFolder("0", "-1", defaultStreamingTitle, appName, 1, null);
                root.setSearchable(false);
                root.setRestricted(true);
                didl.addContainer(root);
            }

            if (BrowseFlag.DIRECT_CHILDREN.equals(browseFlag)) {
                if ("0".equals(objectID)) {
                    // The folder's child count equals the number of StreamFormat values, which
                    // matches the tracks listed below.
                    final StorageFolder folder = new StorageFolder("1", "0", defaultStreamingTitle, appName, StreamFormat.values().length, null);
                    folder.setSearchable(false);
                    folder.setRestricted(true);
                    didl.addContainer(folder);
                } else {
                    // Locked with cleanUp, so concurrent browses open one socket and one accept thread.
                    synchronized (ContentDirectoryService.class) {
                        if (serverSocket == null) {
                            final SharedPreferences preferences = WeltaLorApplication.preferences;
                            try {
                                // The default port 0 lets the system choose a free port the first
                                // time.
                                serverSocket = new ServerSocket(preferences.getInt("proxySinkPort", 0));
                            } catch (final IOException e) {
                                CommonUtils.log(4, "Failed to listen at specified port, using a new one.", e);
                                // When the saved port cannot be bound, port 0 lets the system pick
                                // another free one.
                                serverSocket = new ServerSocket(0);
                            }
                            CommonUtils.log(3, "Listening at: " + AudioSink.getLocalIpAddress() + ":" + serverSocket.getLocalPort(), null);
                            final SharedPreferences.Editor editor = preferences.edit();
                            // The port actually bound is saved, so later runs try it first and the
                            // advertised URLs stay the same when it is free.
                            editor.putInt("proxySinkPort", serverSocket.getLocalPort());
                            editor.commit();
                            // accept connections on a background thread
                            new Thread(this::acceptConnections).start();
                        }
                    }
                    final String url = "http://"
                            + AudioSink.getLocalIpAddress() + ":" + serverSocket.getLocalPort() + "/WeltaLor";
                    PersonWithRole streamer = new PersonWithRole(appName, "Performer");
                    // The id is incremented before use, so the first format gets 101, the second
                    // 102, and so on.
                    int id = 100;
                    for (final StreamFormat sf : StreamFormat.values()) {
                        id++;
                        // Every format starts with these constructor values; the switch below
                        // overrides them only for ordinals 0 to 2.
                        final Res res = new Res(new ProtocolInfo(Protocol.HTTP_GET, "*",
                                sf.mimeType, "DLNA.ORG_PN=" + sf.name() + ";DLNA.ORG_OP=00;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
                                2147483647L, // Integer.MAX_VALUE
                                null, 176400L, null);
                        // The cases depend on enum position, not on constant names, so reordering
                        // StreamFormat changes which format gets which size and bitrate.
                        switch (sf.ordinal()) {
                            case 2:
                                res.setValue(url + "." + sf.name());
                                // Ordinal 2 declares a fixed content length; the other two cases
                                // set the size to null.
                                res.setSize(AbstractSink.WAVE_CONTENT_LENGTH);
                                res.setBitrate(176400L);
                                break;
                            case 1:
                                res.setValue(url + "." + sf.name());
                                res.setSize(null);
                                res.setBitrate(320_000L);
                                break;
                            case 0:
                                res.setValue(url + "." + sf.name());
                                res.setSize(null);
                                res.setBitrate(176_400L);
                                // Only ordinal 0 also declares 16 bits per sample and 2 channels.
                                res.setBitsPerSample(16L);
                                res.setNrAudioChannels(2L);
                                break;
                        }
                        final MusicTrack musicTrack =
                                new MusicTrack(String.valueOf(id), // ID
                                        "1", // Parent ID
                                        defaultStreamingTitle
                                                + " (" + sf.name() + ")", // TITLE
                                        appName, // CREATOR
                                        defaultStreamingTitle, // ALBUM
                                        streamer, // ARTIST
                                        res);
                        // Album art uses the same base URL with ".jpeg" appended.
                        musicTrack.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(new URI(url + ".jpeg")));
                        didl.addItem(musicTrack);
                    }
                }
            }
            return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), didl.getCount());
        } catch (Exception ex) {
            // Any failure, including a socket that cannot be opened or a bad URI, is reported as a
            // ContentDirectoryException with code 3 and the exception's text.
            throw new ContentDirectoryException(3, ex.toString());
        }
    }

    @Override
    public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult, long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
        // The browse flag passed is null, so neither flag branch in browse matches and the result
        // is an empty DIDL document with count 0.
        return browse(containerId, null, filter, firstResult, maxResults, orderBy);
    }

    /**
     * Each accepted socket becomes a sink that is added and connected. A failure is logged, the
     * socket is closed, and the server keeps accepting.
     */
    private void handleRequest(final Socket socket) {
        try {
            final ServerSink sink = new ServerSink(socket);
            SinkManager.addSink(sink);
            SinkManager.connectSink(sink);
        } catch (final Exception e) {
            CommonUtils.log(6, "Exception while accepting connection on Media Server!", e);
            try {
                socket.close();
            } catch (final IOException ignored) {
            }
        }
    }

    /**
     * Runs on the thread started in browse. handleRequest is called on this same thread, so the
     * next accept waits until the previous sink has been added and connected, or until its failure
     * has been handled.
     */
    private void acceptConnections() {
        try {
            // runs until accepting fails, e.g. once the socket is closed
            while (true) {
                handleRequest(serverSocket.accept());
            }
        } catch (final Exception e) {
            CommonUtils.log(3, "Stopped server!", e);
        }
    }
}
