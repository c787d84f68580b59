/*
 * Keeps one volatile recorder reference that doubles as the stop signal. record publishes its
 * AudioRecord there, reads 4096-byte chunks and passes them to AudioProxy.transfer. It ends when
 * stopCapture clears the field, another record call replaces it, a read fails or the thread is
 * interrupted.
 */
package app.weltalor.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import app.weltalor.proxy.AudioProxy;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * Records the microphone as 44.1 kHz 16-bit stereo PCM and feeds it to the encoder until
 * stopped. startCapture blocks for the whole session.
 */
public final class MicrophoneCapture {

    static final int SAMPLE_RATE = 44100;
    static final int CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
    static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static volatile AudioRecord recorder;

    private MicrophoneCapture() {
    }

    public static void startCapture() throws IOException {
        record(new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNELS, ENCODING, bufferSize()));
    }

    public static void stopCapture() {
        // Only clears the field; the loop notices on its next check, after the current read
        // returns.
        recorder = null;
    }

    static int bufferSize() {
        // getMinBufferSize is negative on error, and max covers that: a minimum of 8192 or an
        // error gives 16384, doubled to 32768.
        return Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, ENCODING), 16384) * 2;
    }

    /**
     * The read loop every capture source shares: runs until its recorder is stopped or the
     * worker thread is interrupted, then releases the recorder.
     */
    static void record(AudioRecord audioRecord) throws IOException {
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // Released here because the recorder was never published, so the finally block below
            // would not reach it.
            audioRecord.release();
            throw new IOException("AudioRecord could not be initialized!");
        }
        recorder = audioRecord;
        try {
            audioRecord.startRecording();
            CommonUtils.log(Log.DEBUG, "Started recording!", null);
            byte[] buffer = new byte[4096];
            // The identity check means a newer record call that replaces the field ends this loop
            // too.
            while (recorder == audioRecord && !Thread.currentThread().isInterrupted()) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    // Negative read results are error codes, so the session ends and finally
                    // releases the recorder.
                    throw new IOException("AudioRecord read failed: " + read);
                }
                if (read > 0) {
                    // A short read is copied so transfer gets exactly read bytes; a full buffer is
                    // passed as is and refilled on the next read.
                    AudioProxy.transfer(read == buffer.length ? buffer : Arrays.copyOf(buffer, read));
                }
            }
        } finally {
            // Cleared only while still ours, so a recorder published by a newer call is kept.
            if (recorder == audioRecord) {
                recorder = null;
            }
            try {
                // stop can throw IllegalStateException if recording never started; it is ignored
                // so release still runs.
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
        }
    }
}
