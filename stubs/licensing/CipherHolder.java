// Stand-in for the licensing library's AES obfuscator (not served): holds the two ciphers the
// receiver sets up. Nothing is read back through them here (see DocumentRef).
package licensing;

import javax.crypto.Cipher;

public final class CipherHolder {
    public static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};

    public Cipher encryptCipher;
    public Cipher decryptCipher;
}
