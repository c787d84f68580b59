// Stand-in for the licensing library's Base64 decoding exception (not served).
package encoding;

public class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }
}
