package com.brinetec.uniplugin_paySecurity;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's biometric sensor: a shadow of the framework's prompt that answers at
 * once on the prompt's executor, with a match that hands back the CryptoObject it was given, or
 * with the error that a test chooses. Robolectric runs no resetter for a shadow named in @Config:
 * tests set {@link #errorCode} before each prompt.
 */
@Implements(BiometricPrompt.class)
public class BiometricSensor {

    /** The error the next prompt answers with; 0 answers a matching finger. */
    public static int errorCode;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        int code = errorCode;
        executor.execute(() -> {
            if (code == 0) {
                callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                        crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            } else {
                callback.onAuthenticationError(code, "sensor error " + code);
            }
        });
    }
}
