package com.tallaro.mall.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;

public class SignatureVerifier {
    private static final String TAG = "Security-Signature";
    
    // TODO: Replace with your release SHA-256 signature hash (uppercase, no colons).
    // There MUST be no trailing spaces or invisible characters.
    private static final String EXPECTED_SIGNATURE_SHA256 = "ADD_YOUR_RELEASE_SHA256_SIGNATURE_HERE";

    /**
     * Get the SHA-256 hash of the App's signature.
     */
    public static String getAppSignatureHash(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            Signature[] sigs;
            
            // GET_SIGNING_CERTIFICATES and signingInfo exist only from API 28 (P). Older releases
            // must use GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pkgInfo.signingInfo != null) {
                    sigs = pkgInfo.signingInfo.getApkContentsSigners();
                } else {
                    sigs = null;
                }
            } else {
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                sigs = pkgInfo.signatures;
            }
            
            if (sigs == null || sigs.length == 0) {
                Log.w(TAG, "No signatures found for package: " + packageName);
                return null;
            }
            
            // Get the first signature's certificate data
            byte[] sigBytes = sigs[0].toByteArray();
            
            // Hash the signature bytes using SHA-256
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // A SHA-256 digest is 32 bytes, so the final string is always 64 hex characters.
            byte[] hashBytes = sha256.digest(sigBytes);
            
            // Convert to hex string, uppercase, without colons
            StringBuilder hexBuilder = new StringBuilder();
            for (byte b : hashBytes) {
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    hexBuilder.append('0');
                }
                hexBuilder.append(hex);
            }
            
            return hexBuilder.toString().toUpperCase(Locale.getDefault());
        } catch (Exception e) {
            // Any failure, such as a missing package or digest algorithm, ends in null rather than
            // an exception.
            Log.e(TAG, "Failed to get App Signature Hash", e);
        }
        return null;
    }

    /**
     * Verify if the App's signature matches the expected hash.
     * @param context Application context
     * @return true if signature is valid or no expected hash is configured, false otherwise
     */
    public static boolean verifySignature(Context context) {
        String currentHash = getAppSignatureHash(context);
        Log.i(TAG, "Current App Signature SHA-256: " + currentHash);
        
        if (EXPECTED_SIGNATURE_SHA256.equals("ADD_YOUR_RELEASE_SHA256_SIGNATURE_HERE")) {
            Log.w(TAG, "EXPECTED_SIGNATURE_SHA256 is not configured yet. Skipping verification.");
            return true;
        }
        
        // equalsIgnoreCase returns false for a null argument, so when no hash can be read the
        // check counts as a mismatch.
        boolean isValid = EXPECTED_SIGNATURE_SHA256.equalsIgnoreCase(currentHash);
        if (!isValid) {
            Log.e(TAG, "Signature MISMATCH! Security threat detected.");
        }
        return isValid;
    }
}
