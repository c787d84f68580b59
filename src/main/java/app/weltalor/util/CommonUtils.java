/*
 * Static helpers used across the app. They build a display device name, read a network interface's
 * MAC address as colon-separated hex, log with the thread name, and report exceptions to ACRA.
 * Others swap byte pairs, read the trial flag from resources, and shorten long strings.
 */
package app.weltalor.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import org.acra.ErrorReporter;

/**
 * Commonly used helper methods.
 */
public abstract class CommonUtils {

  /**
   * Capitalize first letter of a sentence
   *
   * @param phrase Phrase to get first letter of capitalized
   * @return phrase with its first letter capitalized, or an empty string for null or empty input
   */
  public static String capitalize(String phrase) {
    if (phrase == null || phrase.length() == 0) {
      return "";
    }
    char first = phrase.charAt(0);
    if (Character.isUpperCase(first)) {
      return phrase;
    }
    return Character.toUpperCase(first) + phrase.substring(1);
  }

  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // The check is case-sensitive and avoids repeating the maker. Manufacturer "Maker" with model
    // "Maker M1" gives "Maker M1", while model "M1" gives "Maker M1" too.
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    }
    return capitalize(manufacturer) + " " + model;
  }

  public static String getMacAddress() {
    // The Wi-Fi interface is tried first, then wired. Each lookup returns an empty string when it
    // finds nothing.
    String result = getInterfaceMacAddress("wlan0");
    if (!TextUtils.isEmpty(result)) {
      return result;
    }
    return getInterfaceMacAddress("eth0");
  }

  public static String getInterfaceMacAddress(String interfaceName) {
    try {
      List<NetworkInterface> interfaces =
          Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        if (!intf.getName().equalsIgnoreCase(interfaceName)) {
          continue;
        }
        byte[] mac = intf.getHardwareAddress();
        if (mac == null) {
          return "";
        }
        StringBuilder buf = new StringBuilder();
        for (byte aMac : mac) {
          // %02X prints each byte as two uppercase hex digits, treating it as unsigned; a colon
          // follows each byte.
          buf.append(String.format("%02X:", aMac));
        }
        if (buf.length() > 0) {
          // Drops the trailing colon after the last byte.
          buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
      }
    } catch (Exception ex) {
      //ignore
    }
    return "";
  }

  /**
   * Write a log message, prefixed with the current thread's name.
   *
   * @param logMessage log message to show.
   * @param throwable  Exception to show (if needed).
   */
  public static void log(int priority, String logMessage, Throwable throwable) {
    if (throwable != null) {
      logMessage += "\n" + Log.getStackTraceString(throwable);
    }
    Log.println(priority, "WeltaLor",
        "(" + Thread.currentThread().getName() + "): " + logMessage);
  }

  public static void logException(Throwable throwable) {
    log(Log.ERROR, throwable.getMessage(), throwable);
    // The message is logged at error level with the stack trace before the throwable goes to the
    // ACRA error reporter.
    ErrorReporter.instance.report(throwable);
  }

  public static void swapBytePairs(int len, byte[] src, byte[] dest) {
    byte s1, s2;
    int si, di;
    // len is halved first, so len/2 pairs are swapped and an odd last byte is not copied. For
    // example, src {1,2,3,4} with len 4 gives dest {2,1,4,3}. Both arrays need at least len bytes.
    for (si = 0, di = 0, len /= 2; len > 0; len--) {
      s1 = src[si++];
      s2 = src[si++];
      dest[di++] = s2;
      dest[di++] = s1;
    }
  }

  public static boolean isTrialVersion() {
    return WeltaLorApplication.getAppContext().getResources().getBoolean(R.bool.is_trial);
  }

  public static String abbreviate(String string) {
    // Strings over 20 characters become their first 17 plus "...", so a 25-character string comes
    // back as 20 characters.
    return string.length() > 20 ? string.substring(0, 17) + "..." : string;
  }
}
