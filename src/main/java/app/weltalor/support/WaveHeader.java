/*
 * Writes a fixed 44-byte RIFF/WAVE header for 16-bit stereo PCM at 44100 Hz, with every field in
 * little-endian order. Because the size fields are fixed and large, the header can be written
 * before the length of the stream is known. toString reports the same constants.
 */
package app.weltalor.support;

import java.io.IOException;
import java.io.OutputStream;

public final class WaveHeader {
    // Writes a 16-bit stereo 44.1 kHz PCM header with fixed maximal sizes for streaming
    public final void header(OutputStream outputStream) throws IOException {
        writeAscii(outputStream, "RIFF");
        // The RIFF size is the data size plus the 36 header bytes that follow this field. The int
        // cast keeps only the low 32 bits of the long.
        writeInt32LittleEndian(outputStream, (int) (36L + 4294967251L));
        writeAscii(outputStream, "WAVE");
        writeAscii(outputStream, "fmt ");
        writeInt32LittleEndian(outputStream, (int) 16L);
        // Format 1 and channel count 2 are written as 16-bit little-endian values, low byte first.
        outputStream.write(1);
        outputStream.write(0);
        outputStream.write(2);
        outputStream.write(0);
        writeInt32LittleEndian(outputStream, (int) 44100L);
        // The byte rate is 44100 × 2 × 16 / 8 = 176400.
        writeInt32LittleEndian(outputStream, (int) (44100L * 2L * 16L / 8L));
        // The block align is 2 × 16 / 8 = 4, followed by 16 bits per sample, each written as two
        // bytes, low byte first.
        outputStream.write((short) (2 * 16 / 8));
        outputStream.write((short) ((2 * 16 / 8) >> 8));
        outputStream.write((short) 16);
        outputStream.write((short) (16 >> 8));
        writeAscii(outputStream, "data");
        writeInt32LittleEndian(outputStream, (int) 4294967251L);
    }

    public static void writeAscii(OutputStream outputStream, String string) throws IOException {
        for (int i = 0; i < string.length(); ++i) {
            // write(int) keeps only the low 8 bits of each char, so only single-byte characters
            // come out intact.
            outputStream.write(string.charAt(i));
        }
    }

    public static void writeInt32LittleEndian(OutputStream outputStream, int i) throws IOException {
        // Sends the lowest byte first, so 16 becomes the bytes 16, 0, 0, 0.
        outputStream.write((byte) (i >> 0));
        outputStream.write((byte) (i >> 8));
        outputStream.write((byte) (i >> 16));
        outputStream.write((byte) (i >> 24));
    }

    @Override
    public String toString() {
        return String.format(
                "WaveHeader format=%d numChannels=%d sampleRate=%d bitsPerSample=%d numBytes=%d",
                (short) 1, (short) 2, 44100, (short) 16, 4294967251L
        );
    }
}
