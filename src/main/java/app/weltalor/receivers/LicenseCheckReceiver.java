/*
 * Clears the cached license result on each broadcast, then derives an AES key from the package
 * name and a per-install ID kept in preferences. The key backs encrypt and decrypt ciphers for an
 * encrypted preferences wrapper, through which the stored license settings are read and handed to
 * a LicenseChecker. Valid settings set the cached result to true and broadcast a license update.
 * Otherwise a validation task is queued or executed, binding to a service in the
 * com.android.vending package first when the checker has no service yet. The decision runs while
 * holding the checker's monitor.
 */
package app.weltalor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.weltalor.WeltaLorApplication;
import app.weltalor.compat.CompatDelegate;
import app.weltalor.compat.DocumentRef;
import app.weltalor.util.CommonUtils;

import encoding.Base64Decoder;
import encoding.DecodeException;

import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import licensing.CipherHolder;
import licensing.LicenseChecker;
import licensing.LicenseSettings;
import licensing.LicenseValidationTask;

import retry.RetryPolicy;

public final class LicenseCheckReceiver extends BroadcastReceiver {
    /**
     * Static and shared: null means no result yet; this receiver resets it at the start of each
     * onReceive and sets it to TRUE only when the stored settings are valid.
     */
    public static Boolean cachedResult;

    public final String userAgentSeed;
    public LicenseCheckReceiver(String userAgentSeed) { this.userAgentSeed = userAgentSeed; }

    @Override
    public void onReceive(final Context context, Intent intent) {
        cachedResult = null;
        // PBE salt
        byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // A random UUID is generated only when the key is absent and is then written back, so
        // later runs reuse the same ID and derive the same key; commit writes synchronously before
        // the key is built.
        String androidId = WeltaLorApplication.preferences.getString("asndjk", UUID.randomUUID().toString());
        WeltaLorApplication.preferences.edit().putString("asndjk", androidId).commit();
        Context appContext = WeltaLorApplication.getAppContext();
        Context settingsContext = WeltaLorApplication.getAppContext();
        String packageName = WeltaLorApplication.getAppContext().getPackageName();
        CipherHolder cipherHolder = new CipherHolder();
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
            // PBE derivation with 1024 iterations and a 256-bit length is deterministic, so the
            // same package name and ID give the same key and values written on earlier runs can be
            // decrypted.
            char[] password = (packageName + androidId).toCharArray();
            byte[] encoded = keyFactory.generateSecret(new PBEKeySpec(password, salt, 1024, 256)).getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(encoded, "AES");
            Cipher cipher = cipherHolder.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = CipherHolder.IV;
            // Both ciphers share the key and the IV from CipherHolder, so what one encrypts the
            // other decrypts.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            (cipherHolder.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")).init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            // A missing algorithm or provider is rethrown unchecked and ends onReceive before any
            // settings are read.
            throw new RuntimeException("Invalid environment", e);
        }
        LicenseSettings settings = new LicenseSettings();
        settings.lastResponseTime = 0L;
        SharedPreferences sharedPreferences = settingsContext.getSharedPreferences("ashdjaskhd", 0);
        DocumentRef preferences = new DocumentRef(sharedPreferences, cipherHolder);
        settings.preferences = preferences;
        settings.licensingUrl = preferences.getString("dashjdkasl", null);
        settings.userId = preferences.getString("trewuriwouripo", null);
        // Absent keys fall back to response code 291 and zero for the numeric fields, since
        // strings of zeros parse to 0; a stored value that does not parse throws
        // NumberFormatException, which is not caught here.
        settings.lastResponse = Integer.parseInt(preferences.getString("asdasd", Integer.toString(291)));
        settings.validityTimestamp = Long.parseLong(preferences.getString("vxcnfj", "0000"));
        settings.retryUntil = Long.parseLong(preferences.getString("fjhsdjkhrjk", "000000000"));
        settings.maxRetries = Long.parseLong(preferences.getString("sdsjhedgsxhcym", "00000000"));
        settings.retryCount = Long.parseLong(preferences.getString("fvdcbhsjkl", "000000"));
        final LicenseChecker licenseChecker = new LicenseChecker(appContext, settings, userAgentSeed);
        CompatDelegate callback = new CompatDelegate(0x1b, this);
        synchronized (licenseChecker) {
            if (licenseChecker.settings.isValid()) {
                cachedResult = Boolean.TRUE;
                CompatDelegate.broadcastLicenseUpdate();
            } else {
                LicenseValidationTask task = new LicenseValidationTask(licenseChecker.settings, new RetryPolicy(0x03), callback, LicenseChecker.random.nextInt(), licenseChecker.deviceKey, licenseChecker.salt);
                if (licenseChecker.service == null) {
                    try {
                        Context context2 = licenseChecker.context;
                        // The checker is itself the ServiceConnection. When bindService returns
                        // true, the connection arrives later, so the task waits in pending; when
                        // it returns false, the task is passed to execute instead.
                        if (context2.bindService(new Intent(new String(Base64Decoder.decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U="))).setPackage("com.android.vending"), licenseChecker, Context.BIND_AUTO_CREATE)) {
                            licenseChecker.pending.offer(task);
                        } else {
                            licenseChecker.execute(task);
                        }
                    } catch (SecurityException securityException) {
                        // A SecurityException while binding is logged and a license update is
                        // still broadcast, with cachedResult left null.
                        CommonUtils.logException(new Exception("Got error while validating license: 6"));
                        CompatDelegate.broadcastLicenseUpdate();
                    } catch (DecodeException decodeException) {
                        // A decode failure only prints the stack trace: no task is queued and no
                        // update is broadcast.
                        decodeException.printStackTrace();
                    }
                } else {
                    // With a service already connected, the task is queued and the queue is
                    // drained at once.
                    licenseChecker.pending.offer(task);
                    licenseChecker.drainQueue();
                }
            }
        }
    }
}
