/*
 * Computes SHA-1 digests through one MessageDigest created at class load. Both public methods are
 * synchronized because that single stateful instance is shared by all callers.
 */
package app.weltalor.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest of a byte array, raw or as a hexadecimal string.
 */
public class Sha1 {

  private static MessageDigest digestSha1;

  static {
    try {
      digestSha1 = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }

  private static String bytesToHex(byte[] bytes) {
    String result = "";
    for (byte aByte : bytes) {
      // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte 0x0a
      // becomes "0a".
      result += Integer.toString((aByte & 0xff) + 0x100, 16).substring(1);
    }
    return result;
  }

  public static synchronized byte[] encode(byte[] bytes) {
    return digestSha1.digest(bytes);
  }

  public static synchronized String encodeAsHex(byte[] bytes) {
    return bytesToHex(digestSha1.digest(bytes));
  }
}
