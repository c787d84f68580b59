// Stand-in for the licensing library's Base64 decoder (not served). The strings the app hides behind
// it stay hidden: this build carries no decoder for them, so nothing is decoded and the result is
// empty; a lookup made with it finds nothing.
package encoding;

public final class Base64Decoder {
    public static byte[] decode(String encoded) throws DecodeException {
        if (encoded == null) {
            throw new DecodeException("nothing to decode");
        }
        return new byte[0];
    }
}
