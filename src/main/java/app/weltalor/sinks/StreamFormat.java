package app.weltalor.sinks;

/**
 * Common audio stream formats.
 */
public enum StreamFormat {

    /**
     * 16-bit samples at 44100 Hz, two channels, as the MIME parameters state.
     */
    LPCM("audio/L16;rate=44100;channels=2"),
    MP3("audio/mpeg"),
    WAV("audio/wav"),
    ;

    public final String mimeType;

    StreamFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * String concatenation therefore yields the MIME type; name() still gives the constant name.
     */
    @Override // Prints the MIME type
    public final String toString() {
        return mimeType;
    }
}
