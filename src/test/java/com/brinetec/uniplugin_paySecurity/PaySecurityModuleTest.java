/*
 * Drives PaySecurityModule through call(), which builds the options object from key/value pairs,
 * keeps the callback's reply, and idles the main looper so replies posted there are in hand before
 * any assertion. Each test starts with BiometricSensor answering with a match and a module hosted
 * on a fresh PandoraEntry activity. Keys live in Robolectric's AndroidKeyStore and credential ids
 * in the module's storage, both per uid. The tests cover capability reports, enrolment of a P-256
 * key with its raw point, uid parsing, signing and its error codes, and deletion by uid or of all
 * module keys.
 */
package com.brinetec.uniplugin_paySecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BiometricSensor.class)
public class PaySecurityModuleTest {

    private PaySecurityModule module;

    @Before
    public void setUp() {
        // The shadow has no resetter, and signingErrorsMapToTheirCodes leaves a nonzero code
        // behind, so each test sets the sensor back to a match.
        BiometricSensor.errorCode = 0;
        module = hostedOn(Robolectric.buildActivity(PandoraEntry.class).setup().get());
    }

    /**
     * Lets a test pick the host context; signingErrorsMapToTheirCodes hosts a module on the
     * Application instead of an activity.
     */
    private static PaySecurityModule hostedOn(Context context) {
        PaySecurityModule module = new PaySecurityModule();
        module.setUniSDKInstance(new UniSDKInstance(context));
        return module;
    }

    /**
     * keysAndValues alternates key and value, so ("uid","u1","credentialId","c1") gives {uid:u1,
     * credentialId:c1}, and no pairs give an empty object. An odd count throws at the last key,
     * and a non-String key fails the cast.
     */
    private static JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, Object... keysAndValues) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        JSONObject[] result = new JSONObject[1];
        // Only the latest reply is kept; if the module never calls back, null is returned and the
        // caller's getIntValue throws a NullPointerException.
        method.accept(options, data -> result[0] = (JSONObject) data);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void canAuthenticateReportsStrongBiometricsOrWhyNot() {
        JSONObject available = call(module::canAuthenticate);
        assertEquals(200, available.getIntValue("code"));
        assertTrue(available.getBooleanValue("isAvailable"));
        assertEquals("TOUCH_ID", available.getString("biometryType"));

        Context app = RuntimeEnvironment.getApplication();
        ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
        // With the shadow manager reporting no capability, the reply is still code 200. It carries
        // isAvailable false and error 12, which is BiometricManager's code for missing hardware.
        sensor.setCanAuthenticate(false);
        JSONObject none = call(module::canAuthenticate);
        assertEquals(200, none.getIntValue("code"));
        assertFalse(none.getBooleanValue("isAvailable"));
        assertEquals(12, none.getIntValue("errorCode"));
        assertEquals("No biometric hardware found on device.", none.getString("errorMessage"));

        // A module that was never given a UniSDKInstance has no context, so it answers 500 rather
        // than a capability report.
        JSONObject noInstance = call(new PaySecurityModule()::canAuthenticate);
        assertEquals(500, noInstance.getIntValue("code"));
        assertEquals("Context is null", noInstance.getString("message"));
    }

    @Test
    public void enrolKeepsP256KeyAndCredentialPerUid() throws Exception {
        JSONObject keys = call(module::generateKeyPair, "uid", "u1");
        assertEquals(200, keys.getIntValue("code"));
        // publicKey is a Base64 X.509 SubjectPublicKeyInfo, which the JDK's KeyFactory can read
        // directly.
        ECPublicKey x509 = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(keys.getString("publicKey"))));
        byte[] raw = Base64.getDecoder().decode(keys.getString("rawPublicKey"));
        // rawPublicKey is the uncompressed curve point: a 0x04 prefix, then 32 bytes of X and 32
        // bytes of Y, for 1 + 32 + 32 = 65 bytes.
        assertEquals(65, raw.length);
        assertEquals(0x04, raw[0]);
        // The signum of 1 reads the bytes as unsigned, so a coordinate whose top bit is set does
        // not come out negative.
        assertEquals(x509.getW().getAffineX(), new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)));
        assertEquals(x509.getW().getAffineY(), new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));

        assertEquals(200, call(module::saveCredentialId, "uid", "u1", "credentialId", "c1").getIntValue("code"));
        assertEquals("c1", call(module::getCredentialId, "uid", "u1").getString("credentialId"));
        JSONObject status = call(module::checkBiometricStatus, "uid", "u1");
        assertTrue(status.getBooleanValue("keyExists"));
        assertTrue(status.getBooleanValue("isEnrolled"));
    }

    @Test
    public void uidComesFromUidOrUserIdAndIsRequired() {
        // userId is accepted when uid is absent, and a numeric uid 42 is reported as "42". The key
        // made under 42 is then found with numeric 42 again.
        assertEquals("u2", call(module::generateKeyPair, "userId", "u2").getString("uid"));
        assertEquals("42", call(module::generateKeyPair, "uid", 42).getString("uid"));
        assertTrue(call(module::checkBiometricStatus, "uid", 42).getBooleanValue("keyExists"));
        // A blank uid is rejected with 400, as is saveCredentialId without a credentialId.
        assertEquals(400, call(module::generateKeyPair, "uid", "  ").getIntValue("code"));
        assertEquals(400, call(module::saveCredentialId, "uid", "u2").getIntValue("code"));

        // A credential saved for a uid that has no key does not count: with keyExists false,
        // isEnrolled is false as well.
        call(module::saveCredentialId, "uid", "nokey", "credentialId", "c");
        JSONObject status = call(module::checkBiometricStatus, "uid", "nokey");
        assertFalse(status.getBooleanValue("keyExists"));
        assertFalse(status.getBooleanValue("isEnrolled"));
    }

    @Test
    public void signatureOfPayloadVerifiesWithEnrolledKey() {
        String publicKey = call(module::generateKeyPair, "uid", "u3").getString("publicKey");
        // The payload has non-ASCII characters, and verifies() encodes it as UTF-8, so a match
        // ties the module to the same bytes.
        String payload = "order=7&amount=12.50&备注=支付";
        JSONObject signed = call(module::signChallenge, "uid", "u3", "payload", payload);
        assertEquals(200, signed.getIntValue("code"));
        assertTrue(PaySecurityExample.verifies(publicKey, payload, signed.getString("signature")));
        // Adding one character must break verification, which shows that the signature covers the
        // whole payload.
        assertFalse(PaySecurityExample.verifies(publicKey, payload + "0", signed.getString("signature")));
    }

    @Test
    public void signingErrorsMapToTheirCodes() {
        call(module::generateKeyPair, "uid", "u4");
        // Each row pairs an error that the sensor shadow answers with and the code the module is
        // expected to reply with; the loop sets the static before each call.
        int[][] sensorErrorToCode = {
            {BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, 1001},
            {BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, 1003},
            {BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, 500},
        };
        for (int[] pair : sensorErrorToCode) {
            BiometricSensor.errorCode = pair[0];
            assertEquals(pair[1], call(module::signChallenge, "uid", "u4", "payload", "p").getIntValue("code"));
        }
        // Signing for a uid with no key answers 1005, and a call without a payload answers 400.
        assertEquals(1005, call(module::signChallenge, "uid", "nokey", "payload", "p").getIntValue("code"));
        assertEquals(400, call(module::signChallenge, "uid", "u4").getIntValue("code"));
        // Same uid and payload, but a module hosted on the Application instead of an activity
        // answers 500.
        PaySecurityModule onAppContext = hostedOn(RuntimeEnvironment.getApplication());
        assertEquals(500, call(onAppContext::signChallenge, "uid", "u4", "payload", "p").getIntValue("code"));
    }

    @Test
    public void deleteRemovesOneUidOrAllModuleKeys() throws Exception {
        for (String uid : new String[] {"a", "b"}) {
            call(module::generateKeyPair, "uid", uid);
            call(module::saveCredentialId, "uid", uid, "credentialId", "c" + uid);
        }
        // A key made directly in AndroidKeyStore under an alias the module did not create, so the
        // test can check that deleteAllKeys leaves it alone.
        KeyPairGenerator other = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        other.initialize(new KeyGenParameterSpec.Builder("other.app.key", KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).build());
        other.generateKeyPair();

        assertEquals(200, call(module::deleteBiometricKey, "uid", "a").getIntValue("code"));
        JSONObject a = call(module::checkBiometricStatus, "uid", "a");
        assertFalse(a.getBooleanValue("keyExists"));
        // Deleting one uid also clears its credential id, which is reported as an empty string,
        // while uid b stays enrolled.
        assertEquals("", a.getString("credentialId"));
        assertTrue(call(module::checkBiometricStatus, "uid", "b").getBooleanValue("isEnrolled"));

        assertEquals(200, call(module::deleteAllKeys).getIntValue("code"));
        JSONObject b = call(module::checkBiometricStatus, "uid", "b");
        assertFalse(b.getBooleanValue("keyExists"));
        assertEquals("", b.getString("credentialId"));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertTrue(store.containsAlias("other.app.key"));
        // A store size of 1 means every key made for a and b is gone and only the foreign alias
        // remains.
        assertEquals(1, store.size());
    }
}
