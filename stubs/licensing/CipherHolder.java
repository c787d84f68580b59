// Stand-in for the licensing library's AES obfuscator (not served): holds the two ciphers the
// receiver sets up and undoes the obfuscation of stored licence values.
package licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

public final class CipherHolder {
    public static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};
    private static final String HEADER = "com.android.vending.licensing.AESObfuscator-1|";

    public Cipher encryptCipher;
    public Cipher decryptCipher;

    /** Returns the stored value, or null when it was not written by this obfuscator for this key. */
    public String unobfuscate(String obfuscated, String key) {
        try {
            String result = new String(decryptCipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
            if (!result.startsWith(HEADER + key)) {
                return null;
            }
            return result.substring(HEADER.length() + key.length());
        } catch (Exception e) {
            return null;
        }
    }
}
