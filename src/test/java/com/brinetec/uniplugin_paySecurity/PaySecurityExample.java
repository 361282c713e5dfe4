/*
 * Plays the uni-app runtime for PaySecurityModule, calling it in the order a payment page would
 * and printing every reply. BiometricSensor is set to answer with a match, so signChallenge's
 * reply arrives once the main looper is idled. That reply's signature is then checked against the
 * public key carried out of generateKeyPair's callback through the one-element array enrolled.
 * Nothing is asserted, and deleteBiometricKey runs last, after signing has finished.
 */
package com.brinetec.uniplugin_paySecurity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Does the uni-app runtime's part for the payment-security module: starts the host entry, hands a
 * new module the page instance, and calls it for one uid as a payment page would, printing every
 * result. The sensor stand-in answers with a match. Run it with:
 * mvn -q test -Dtest=PaySecurityExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BiometricSensor.class)
public class PaySecurityExample {

    @Test
    public void payWithFingerprint() {
        // The static error code outlives earlier prompts because the shadow has no resetter, so it
        // is set to a match here.
        BiometricSensor.errorCode = 0;
        // setup() takes the host activity through create, start and resume; the module gets its
        // context through the UniSDKInstance built on it.
        PandoraEntry host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        PaySecurityModule module = new PaySecurityModule();
        module.setUniSDKInstance(new UniSDKInstance(host));

        JSONObject uid = new JSONObject(Map.of("uid", "10086"));
        // A lambda can capture only effectively final locals, so this one-element array is how the
        // enrolment reply reaches the signChallenge callback.
        JSONObject[] enrolled = new JSONObject[1];
        module.canAuthenticate(null, result -> System.out.println("canAuthenticate: " + result));
        module.generateKeyPair(uid, result -> {
            enrolled[0] = (JSONObject) result;
            System.out.println("generateKeyPair: " + result);
        });
        module.saveCredentialId(new JSONObject(Map.of("uid", "10086", "credentialId", "cred-10086")),
                result -> System.out.println("saveCredentialId: " + result));
        module.checkBiometricStatus(uid, result -> System.out.println("checkBiometricStatus: " + result));
        String payload = "order=A1001&amount=99.00";
        module.signChallenge(new JSONObject(Map.of("uid", "10086", "payload", payload)), result -> {
            System.out.println("signChallenge: " + result);
            System.out.println("signature verifies with the enrolled public key: "
                    + verifies(enrolled[0].getString("publicKey"), payload, ((JSONObject) result).getString("signature")));
        });
        // Runs the tasks queued on the main looper, which is where the sensor's answer and the
        // signChallenge reply land. Deleting only after this keeps the key alive while the
        // signature is made.
        shadowOf(Looper.getMainLooper()).idle();
        module.deleteBiometricKey(uid, result -> System.out.println("deleteBiometricKey: " + result));
    }

    /** What the payment server does with the enrolled public key. */
    static boolean verifies(String publicKey, String payload, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            // The bytes must match those the module signed; this matters for non-ASCII payloads
            // such as the one in PaySecurityModuleTest.
            verifier.update(payload.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
