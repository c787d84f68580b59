/*
 * Checks the file recorder end to end against a DocumentsProvider registered under the test.docs
 * authority, whose documents are plain files in a fresh temporary folder. For each of two tree
 * folders, the test stores the tree URI, connects a FileStorageSink, pushes PCM through
 * AudioProxy.transfer and disconnects. It then inspects the single file left behind. The test and
 * the provider share the static dir field, so each pass must reassign it before connecting. A last
 * connect goes to an authority this test never registers and must leave the sink in ERROR.
 */
package app.weltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;

import filestorage.FileStorageSink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import recorder.RecorderSettings;

/**
 * The file recorder: with a storage location picked through the document tree, connecting
 * creates WeltaLor-<time>.mp3 there and the encoder's MP3 output is written into it. Needs
 * libaudioproxy on java.library.path and --add-opens java.base/java.io=ALL-UNNAMED.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRecorderTest {
    /**
     * The folder openDocument writes into. It is reassigned on each loop pass, so the second
     * pass's listing never holds the first pass's file.
     */
    static File dir;

    /**
     * Only isChildDocument, createDocument and openDocument do any work; the query methods return
     * null.
     */
    public static class Docs extends DocumentsProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] p) { return null; }
        @Override public Cursor queryDocument(String id, String[] p) { return null; }
        @Override public Cursor queryChildDocuments(String parent, String[] p, String sort) { return null; }
        @Override public boolean isChildDocument(String parent, String child) { return child.startsWith(parent + "/"); }
        /**
         * The new document id is the parent id plus the display name, for example
         * root/WeltaLor-x.mp3.
         */
        @Override public String createDocument(String parent, String mime, String name) { return parent + "/" + name; }
        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s) throws FileNotFoundException {
            // Drops everything up to the first slash, so root/WeltaLor-x.mp3 becomes the file
            // WeltaLor-x.mp3 directly in dir, whichever tree folder was used.
            File f = new File(dir, id.substring(id.indexOf('/') + 1));
            // createNewFile does nothing when the file already exists. An I/O failure is rethrown
            // as FileNotFoundException, the only checked exception this method may throw.
            try { f.createNewFile(); } catch (IOException e) { throw new FileNotFoundException(e.toString()); }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void recordsMp3() throws Exception {
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "test.docs";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers the provider under the authority that buildTreeDocumentUri uses below, so the
        // tree URI resolves to Docs.
        Robolectric.buildContentProvider(Docs.class).create(info);
        // A second recording, to another folder, starts with a frame of its own.
        for (String folder : new String[] {"root", "other"}) {
            dir = java.nio.file.Files.createTempDirectory("rec").toFile();
            // commit writes the preference synchronously, so the sink created next reads this
            // location.
            RecorderSettings.setStorageLocation(true, DocumentsContract.buildTreeDocumentUri("test.docs", folder));
            FileStorageSink sink = (FileStorageSink) SinkManager.addSink(new FileStorageSink());
            sink.connect();
            assertEquals(SinkState.CONNECTED, sink.getState());
            byte[] pcm = new byte[4096];
            // There are 100 transfers of 4096 bytes each, 409,600 bytes in all. After pass k,
            // bytes 0 to k hold 0..k, so the input is not pure silence.
            for (int k = 0; k < 100; k++) {
                pcm[k] = (byte) k;
                app.weltalor.proxy.AudioProxy.transfer(pcm);
            }
            sink.disconnect();
            File[] files = dir.listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName(), files[0].getName().matches("WeltaLor-.*\\.mp3"));
            // More than 1000 bytes shows that encoded audio was written, not just an empty
            // document.
            assertTrue("size " + files[0].length(), files[0].length() > 1000);
            byte[] head = java.nio.file.Files.readAllBytes(files[0].toPath());
            // An MPEG audio frame starts with the 11-bit sync word.
            assertEquals(0xFF, head[0] & 0xFF);
            // 0xFF in the first byte plus the top three bits of the second byte, masked by 0xE0,
            // make up the 11 bits.
            assertEquals(0xE0, head[1] & 0xE0);
        }
        // A location it can no longer create files in: the connect returns, in ERROR.
        RecorderSettings.setStorageLocation(true, DocumentsContract.buildTreeDocumentUri("gone.docs", "root"));
        FileStorageSink sink = (FileStorageSink) SinkManager.addSink(new FileStorageSink());
        // connect must return rather than throw, reporting the failure through the sink's state.
        sink.connect();
        assertEquals(SinkState.ERROR, sink.getState());
    }
}
