package app.weltalor.support;

import app.weltalor.util.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Emits data in blocks of exactly bufferSize bytes, with the metadata chunk or a single zero byte
 * after each full block.
 */
public final class MetadataOutputStream extends FilterOutputStream {

    public final int bufferSize = 8192;
    public final byte[] buffer = new byte[8192];
    public final byte[] singleByte = new byte[1];

    public int count = 0;
    public byte[] metadata;

    public boolean metadataPending = false;

    public MetadataOutputStream(BufferedOutputStream out) {
        super(out);
    }

    @Override
    public void write(int i) throws IOException {
        singleByte[0] = (byte) i;
        write(singleByte, 0, singleByte.length);
    }

    @Override
    public void write(byte[] byteArray) throws IOException {
        write(byteArray, 0, byteArray.length);
    }

    @Override
    public void write(byte[] byteArray, int offset, int length) throws IOException {
        // A write may cross at most one block boundary, so a length above bufferSize goes out in
        // bufferSize pieces.
        if (length > bufferSize) {
            for (int done = 0; done < length; done += bufferSize) write(byteArray, offset + done, Math.min(bufferSize, length - done));
            return;
        }

        int freeSpace = bufferSize - count;

        // A buffer filled exactly is kept, and its block goes out on the next write.
        if (freeSpace < length) {
            // A full block is written, followed by the pending metadata or an empty metadata byte
            System.arraycopy(byteArray, offset, buffer, count, freeSpace);
            out.write(buffer, 0, bufferSize);

            // Metadata is sent after one block only, then the zero byte resumes until it is set
            // pending again.
            if (metadataPending) {
                CommonUtils.log(3, "Writing new metadata bytes", null);
                out.write(metadata, 0, metadata.length);
                metadataPending = false;
            } else {
                out.write(new byte[]{0}, 0, 1);
            }

            int remaining = length - freeSpace;
            System.arraycopy(byteArray, offset + freeSpace, buffer, 0, remaining);
            count = remaining;
        } else {
            System.arraycopy(byteArray, offset, buffer, count, length);
            count += length;
        }
    }

    @Override
    public void flush() throws IOException {
        // A partial block stays buffered until it is full, so every block keeps its metadata byte;
        // only what already went out is pushed on.
        out.flush();
    }

    @Override
    public void close() throws IOException {
        super.close();
    }
}
