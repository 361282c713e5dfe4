/*
 * Exposes a per-user biometric signing flow to the uni-app JS layer, keyed by a user id read from
 * "uid" or, as a fallback, "userId". Each user id maps to an EC P-256 key alias in the Android
 * keystore and to a credential id stored in SharedPreferences. The expected order is:
 * generateKeyPair creates the key and returns its public forms, saveCredentialId records the
 * server-side binding, and signChallenge shows a strong-biometric prompt whose success signs the
 * payload. checkBiometricStatus reports a user as enrolled only when both the key and the
 * credential id exist, and the delete methods clear both stores. Every public method answers
 * through the callback with a JSON object holding "code" and "status".
 */
package com.brinetec.uniplugin_paySecurity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Enumeration;
import java.util.concurrent.Executor;

public class PaySecurityModule extends UniModule {

    private static final String TAG = "RebornPaySecurityModule";
    /**
     * SharedPreferences file whose entries are "uid_<uid>" mapped to a credential id;
     * deleteAllKeys wipes the whole file.
     */
    private static final String PREFS_NAME = "com.brinetec.paysecurity.credential";
    /**
     * A uid "42" maps to alias "com.brinetec.paysecurity.key.42". deleteAllKeys removes only aliases
     * with this prefix.
     */
    private static final String KEY_ALIAS_PREFIX = "com.brinetec.paysecurity.key.";
    /**
     * Every keystore access calls getInstance with this provider, then load(null), which the
     * Android keystore needs before any lookup.
     */
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    // canAuthenticate 不需要 uid
    @UniJSMethod(uiThread = true)
    public void canAuthenticate(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "canAuthenticate called");
        // The null-context reply uses code 500 and puts its text under "message", while the normal
        // path below uses "errorMessage".
        Context context = getAppContext();

        boolean isAvailable = false;
        String biometryType = "NONE";
        String biometryName = "无";
        int errorCode = 0;
        String errorMessage = null;
        int code = 200;
        String status = "success";

        if (context == null) {
            isAvailable = false;
            code = 500;
            status = "error";
            errorMessage = "Context is null";

            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("status", status);
            result.put("isAvailable", isAvailable);
            result.put("biometryType", biometryType);
            result.put("biometryName", biometryName);
            result.put("message", errorMessage);
            if (callback != null) callback.invoke(result);
            return;
        }

        BiometricManager biometricManager = BiometricManager.from(context);
        // Only the BIOMETRIC_STRONG class is checked, which is the same class the generated key
        // and the sign prompt require.
        int canAuth = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
        );

        if (canAuth == BiometricManager.BIOMETRIC_SUCCESS) {
            isAvailable = true;
            // Any strong biometric that succeeds is reported as TOUCH_ID / fingerprint; the actual
            // sensor type is not queried.
            biometryType = "TOUCH_ID";
            biometryName = "指纹";
            code = 200;
            status = "success";
        } else {
            // An unavailable biometric is still reported as code 200 "success", so callers must
            // read isAvailable and errorCode rather than status.
            code = 200;
            status = "success";
            errorCode = canAuth;

            switch (canAuth) {
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    errorMessage = "No biometrics enrolled on device.";
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    errorMessage = "No biometric hardware found on device.";
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    errorMessage = "Biometric hardware is currently unavailable.";
                    break;
                case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                    errorMessage = "Security update required for biometric hardware.";
                    break;
                default:
                    // Unlisted results carry the raw number, e.g. a result of 15 yields "Biometric
                    // unavailable (code: 15).".
                    errorMessage = "Biometric unavailable (code: " + canAuth + ").";
            }
        }

        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("status", status);
        result.put("isAvailable", isAvailable);
        result.put("biometryType", biometryType);
        result.put("biometryName", biometryName);
        // errorCode is added only when biometrics are unavailable, and errorMessage only when one
        // of the branches above set it.
        if (!isAvailable) result.put("errorCode", errorCode);
        if (errorMessage != null) result.put("errorMessage", errorMessage);

        if (callback != null) callback.invoke(result);
    }

    /**
     * 检查指定 uid 的生物识别注册状态
     * Success: { isEnrolled: boolean, keyExists: boolean, credentialId: string }
     */
    @UniJSMethod(uiThread = false)
    public void checkBiometricStatus(JSONObject options, UniJSCallback callback) {
        String uid = extractUid(options);

        if (TextUtils.isEmpty(uid)) {
            JSONObject err = new JSONObject();
            err.put("code", 400);
            err.put("status", "error");
            err.put("message", "uid is required");
            if (callback != null) callback.invoke(err);
            return;
        }

        Context context = getAppContext();
        // A null application context makes this read return null, so isEnrolled is then false even
        // if the key exists.
        String credentialId = readCredentialIdFromPrefs(context, uid);
        boolean keyExists = checkKeyExistsWithoutPrompt(uid);
        // Both halves are required: after generateKeyPair but before saveCredentialId, the reply
        // has keyExists true and isEnrolled false.
        boolean isEnrolled = !TextUtils.isEmpty(credentialId) && keyExists;

        JSONObject res = new JSONObject();
        res.put("code", 200);
        res.put("status", "success");
        res.put("uid", uid);
        res.put("isEnrolled", isEnrolled);
        res.put("keyExists", keyExists);
        res.put("credentialId", credentialId == null ? "" : credentialId);
        if (callback != null) callback.invoke(res);
    }

    /**
     * 为指定 uid 生成密钥对 (ECDSA)，替换已有的同 uid 密钥
     * Success: { publicKey: string (Base64 X.509 SubjectPublicKeyInfo),
     *            rawPublicKey: string (Base64 Uncompressed EC Point 65 bytes, SEC1),
     *            algorithm: string }
     */
    @UniJSMethod(uiThread = false)
    public void generateKeyPair(JSONObject options, UniJSCallback callback) {
        String uid = extractUid(options);

        if (TextUtils.isEmpty(uid)) {
            JSONObject err = new JSONObject();
            err.put("code", 400);
            err.put("status", "error");
            err.put("message", "uid is required");
            if (callback != null) callback.invoke(err);
            return;
        }

        try {
            // 清除旧的同 alias 密钥，避免残留
            deleteKeyForUid(uid);

            String alias = getKeyAlias(uid);
            // The key pair is created inside the Android keystore; only the public key is read out
            // and returned, while the private key is used later through Signature.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            )
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above, a timeout of 0 with AUTH_BIOMETRIC_STRONG means each
                // signing operation needs its own strong-biometric authentication.
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            } else {
                // API 30 以下：每次使用密钥都需要认证
                builder.setUserAuthenticationValidityDurationSeconds(-1);
            }

            // Enrolling a new biometric afterwards invalidates this key; signChallenge then hits
            // KeyPermanentlyInvalidatedException at initSign and replies with 1003.
            builder.setInvalidatedByBiometricEnrollment(true);

            kpg.initialize(builder.build());
            // Generation fails when the device has no secure lock screen; the catch block below
            // maps that case to code 1004.
            KeyPair keyPair = kpg.generateKeyPair();

            PublicKey pub = keyPair.getPublic();
            // getEncoded gives the DER X.509 SubjectPublicKeyInfo form, sent unwrapped as
            // "publicKey".
            String x509Base64 = Base64.encodeToString(pub.getEncoded(), Base64.NO_WRAP);
            String rawUncompressedBase64 = "";
            // If the key is not an ECPublicKey, rawPublicKey stays an empty string while publicKey
            // is still filled.
            if (pub instanceof ECPublicKey) {
                ECPoint w = ((ECPublicKey) pub).getW();
                // BigInteger.toByteArray is minimal two's complement, so a coordinate can come
                // back as 33 bytes (a leading 0x00 when the top bit is set) or fewer than 32 bytes
                // (leading zeros dropped); fill32Bytes normalizes both cases.
                byte[] x = w.getAffineX().toByteArray();
                byte[] y = w.getAffineY().toByteArray();
                // fixed length 32 bytes for secp256r1
                byte[] uncompressed = new byte[65];
                // The SEC1 uncompressed prefix is 0x04, followed by X in bytes 1 to 32 and Y in
                // bytes 33 to 64, giving 1 + 32 + 32 = 65 bytes.
                uncompressed[0] = 0x04;
                fill32Bytes(x, uncompressed, 1);
                fill32Bytes(y, uncompressed, 33);
                rawUncompressedBase64 = Base64.encodeToString(uncompressed, Base64.NO_WRAP);
            }

            Log.d(TAG, "KeyPair generated successfully for uid: " + uid);

            JSONObject res = new JSONObject();
            res.put("code", 200);
            res.put("status", "success");
            res.put("uid", uid);
            res.put("algorithm", "EC_P256_SHA256");
            res.put("publicKey", x509Base64); // X.509 SubjectPublicKeyInfo
            res.put("rawPublicKey", rawUncompressedBase64); // Uncompressed Point
            if (callback != null) callback.invoke(res);

        } catch (Exception e) {
            Log.e(TAG, "generateKeyPair error", e);
            JSONObject err = new JSONObject();
            // IllegalStateException, UserNotAuthenticatedException, or any message containing
            // "secure lock screen" is reported as 1004 (no lock screen or biometrics set up);
            // everything else is reported as 500 with the exception text.
            if (e instanceof IllegalStateException
                    || e instanceof UserNotAuthenticatedException
                    || (e.getMessage() != null && e.getMessage().toLowerCase().contains("secure lock screen"))) {
                err.put("code", 1004);
                err.put("status", "error");
                err.put("message", "Device passcode or Biometrics is not set up.");
            } else {
                err.put("code", 500);
                err.put("status", "error");
                err.put("message", "Failed to generate key pair: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
            if (callback != null) callback.invoke(err);
        }
    }

    /**
     * 保存 uid 与 credentialId 的映射（业务侧绑定成功后调用）
     * Success: { credentialId: string, uid: string }
     */
    @UniJSMethod(uiThread = false)
    public void saveCredentialId(JSONObject options, UniJSCallback callback) {
        String uid = extractUid(options);
        // fastjson getString returns the value as text, so a numeric credentialId is stored as its
        // string form.
        String credentialId = options != null ? options.getString("credentialId") : null;

        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(credentialId)) {
            JSONObject err = new JSONObject();
            err.put("code", 400);
            err.put("status", "error");
            err.put("message", "uid and credentialId are required");
            if (callback != null) callback.invoke(err);
            return;
        }

        Context appContext = getAppContext();
        // saveCredentialIdToPrefs uses commit, so the write is synchronous; it returns false both
        // on a write failure and when there is no context, and either case is reported as 500.
        boolean ok = saveCredentialIdToPrefs(appContext, uid, credentialId);
        JSONObject res = new JSONObject();
        if (ok) {
            res.put("code", 200);
            res.put("status", "success");
            res.put("uid", uid);
            res.put("credentialId", credentialId);
        } else {
            res.put("code", 500);
            res.put("status", "error");
            res.put("message", "Failed to save credentialId to SharedPreferences");
        }
        if (callback != null) callback.invoke(res);
    }

    /**
     * 读取 uid 对应的 credentialId
     * Success: { credentialId: string, uid: string }
     * 未找到时 credentialId 为空字符串
     */
    @UniJSMethod(uiThread = false)
    public void getCredentialId(JSONObject options, UniJSCallback callback) {
        String uid = extractUid(options);
        if (TextUtils.isEmpty(uid)) {
            JSONObject err = new JSONObject();
            err.put("code", 400);
            err.put("status", "error");
            err.put("message", "uid is required");
            if (callback != null) callback.invoke(err);
            return;
        }

        Context appContext = getAppContext();
        // A missing entry or a missing context both give null, which the reply turns into an empty
        // credentialId.
        String credentialId = readCredentialIdFromPrefs(appContext, uid);
        JSONObject res = new JSONObject();
        res.put("code", 200);
        res.put("status", "success");
        res.put("uid", uid);
        res.put("credentialId", credentialId == null ? "" : credentialId);
        if (callback != null) callback.invoke(res);
    }

    /**
     * 使用 uid 对应的私钥对传入的原始 payload 字符串进行 SHA256withECDSA 签名（弹生物识别）
     * Success: { signature: string (Base64), algorithm: string }
     * uiThread is true because BiometricPrompt has to be created and shown on the main thread.
     */
    @UniJSMethod(uiThread = true)
    public void signChallenge(JSONObject options, UniJSCallback callback) {
        final String finalUid = extractUid(options);
        final String payload = options != null ? options.getString("payload") : null;
        
        final String localizedReason;
        // The reason text becomes the prompt title; an absent or empty value falls back to the
        // built-in Chinese default.
        if (options != null && !TextUtils.isEmpty(options.getString("localizedReason"))) {
            localizedReason = options.getString("localizedReason");
        } else {
            localizedReason = "验证面容或指纹以完成支付授权";
        }

        if (TextUtils.isEmpty(finalUid) || TextUtils.isEmpty(payload)) {
            JSONObject err = new JSONObject();
            err.put("code", 400);
            err.put("status", "error");
            err.put("message", "uid and payload are required");
            if (callback != null) callback.invoke(err);
            return;
        }

        Activity activity = null;
        // BiometricPrompt's constructor takes a FragmentActivity, so any other kind of host
        // context is rejected with 500 before the keystore is touched.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            activity = (Activity) mUniSDKInstance.getContext();
        }
        if (!(activity instanceof FragmentActivity)) {
            JSONObject err = new JSONObject();
            err.put("code", 500);
            err.put("status", "error");
            err.put("message", "Current activity is not FragmentActivity");
            if (callback != null) callback.invoke(err);
            return;
        }
        final FragmentActivity fragmentActivity = (FragmentActivity) activity;

        String alias = getKeyAlias(finalUid);
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            // Checking the alias first lets a missing key produce 1005 "not_found" instead of the
            // generic 500 from the catch block.
            if (!keyStore.containsAlias(alias)) {
                JSONObject err = new JSONObject();
                err.put("code", 1005);
                err.put("status", "not_found");
                err.put("message", "Biometric private key not found for current uid. Please re-enroll.");
                if (callback != null) callback.invoke(err);
                return;
            }

            // Keystore entries have no password, hence the null argument.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            if (privateKey == null) {
                JSONObject err = new JSONObject();
                err.put("code", 1005);
                err.put("status", "not_found");
                err.put("message", "Failed to retrieve private key from KeyStore.");
                if (callback != null) callback.invoke(err);
                return;
            }

            // 预初始化签名对象
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // initSign runs before the prompt, so an invalidated key fails here with
            // KeyPermanentlyInvalidatedException (mapped to 1003) before any UI appears; the
            // initialized object is then wrapped in a CryptoObject so that authentication unlocks
            // exactly this operation.
            signature.initSign(privateKey);

            BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(signature);
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(localizedReason)
                    .setNegativeButtonText("取消")
                    // 仅允许 Strong 级别的生物识别
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();

            // Posting to the main looper makes every authentication callback, and therefore every
            // callback.invoke from the prompt, run on the main thread.
            Executor executor = new Executor() {
                private final Handler handler = new Handler(Looper.getMainLooper());
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };

            BiometricPrompt biometricPrompt = new BiometricPrompt(
                    fragmentActivity,
                    executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            try {
                                // The Signature is taken back from the authentication result,
                                // which is the object that authentication authorized for use.
                                BiometricPrompt.CryptoObject co = result.getCryptoObject();
                                if (co == null || co.getSignature() == null) {
                                    JSONObject err = new JSONObject();
                                    err.put("code", 500);
                                    err.put("status", "error");
                                    err.put("message", "CryptoObject or Signature is null after authentication.");
                                    if (callback != null) callback.invoke(err);
                                    return;
                                }
                                Signature sig = co.getSignature();
                                // The payload is signed as its UTF-8 bytes. SHA256withECDSA
                                // returns a DER-encoded (r, s) sequence, so a verifier must hash
                                // the same bytes and accept DER rather than raw r||s.
                                sig.update(payload.getBytes(StandardCharsets.UTF_8));
                                byte[] signBytes = sig.sign();
                                String sigB64 = Base64.encodeToString(signBytes, Base64.NO_WRAP);

                                Log.d(TAG, "signChallenge successfully for uid: " + finalUid);

                                JSONObject res = new JSONObject();
                                res.put("code", 200);
                                res.put("status", "success");
                                res.put("signature", sigB64);
                                res.put("algorithm", "ECDSA_SHA256");
                                res.put("uid", finalUid);
                                if (callback != null) callback.invoke(res);
                            } catch (Exception e) {
                                Log.e(TAG, "sign payload error", e);
                                JSONObject err = new JSONObject();
                                err.put("code", 500);
                                err.put("status", "error");
                                err.put("message", e.getMessage() != null ? e.getMessage() : "Failed to sign payload");
                                if (callback != null) callback.invoke(err);
                            }
                        }

                        @Override
                        public void onAuthenticationError(int errCode, CharSequence errString) {
                            super.onAuthenticationError(errCode, errString);
                            Log.w(TAG, "onAuthenticationError: " + errCode + ", " + errString);
                            JSONObject err = new JSONObject();
                            
                            // User, system or negative-button cancellation maps to 1001 "cancel";
                            // lockouts and no enrolled biometrics map to 1003 "invalidated"; every
                            // other error maps to 500 with the system's message.
                            switch (errCode) {
                                case BiometricPrompt.ERROR_USER_CANCELED:
                                case BiometricPrompt.ERROR_CANCELED:
                                case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                                    err.put("code", 1001);
                                    err.put("status", "cancel");
                                    err.put("message", "User canceled biometrics");
                                    break;
                                case BiometricPrompt.ERROR_LOCKOUT:
                                case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                                case BiometricPrompt.ERROR_NO_BIOMETRICS:
                                    err.put("code", 1003);
                                    err.put("status", "invalidated");
                                    err.put("message", errString.toString());
                                    break;
                                default:
                                    err.put("code", 500);
                                    err.put("status", "error");
                                    err.put("message", errString.toString());
                            }
                            if (callback != null) callback.invoke(err);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            // A single non-matching read does not end the prompt and sends no
                            // reply; the JS side hears back only on success or error.
                            Log.w(TAG, "onAuthenticationFailed: biometric sensor read failed once (user can retry)");
                        }
                    });

            // authenticate returns at once, so on this path the method ends without invoking the
            // callback; the reply comes later from one of the handlers above.
            biometricPrompt.authenticate(promptInfo, cryptoObject);

        } catch (KeyPermanentlyInvalidatedException e) {
            // Raised by initSign when the key was invalidated by a biometric enrollment change;
            // the caller must generate a new key pair.
            Log.w(TAG, "KeyPermanentlyInvalidatedException when initSign", e);
            JSONObject err = new JSONObject();
            err.put("code", 1003);
            err.put("status", "invalidated");
            err.put("message", "Biometric authentication failed or biometry set changed.");
            if (callback != null) callback.invoke(err);
        } catch (Exception e) {
            Log.e(TAG, "signChallenge init error", e);
            JSONObject err = new JSONObject();
            err.put("code", 500);
            err.put("status", "error");
            err.put("message", "Failed to initiate biometric signing: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            if (callback != null) callback.invoke(err);
        }
    }

    /**
     * 删除指定 uid 的生物识别密钥
     * Success: { uid: string }
     */
    @UniJSMethod(uiThread = false)
    public void deleteBiometricKey(JSONObject options, UniJSCallback callback) {
        String uid = extractUid(options);

        if (TextUtils.isEmpty(uid)) {
            JSONObject err = new JSONObject();
            err.put("code", 400);
            err.put("status", "error");
            err.put("message", "uid is required");
            if (callback != null) callback.invoke(err);
            return;
        }

        // Keystore failures are only logged and the prefs removal is asynchronous (and skipped
        // without a context), so the reply is 200 in every case once a uid is given.
        deleteKeyForUid(uid);

        Context appContext = getAppContext();
        deleteCredentialIdFromPrefs(appContext, uid);

        Log.d(TAG, "deleteBiometricKey for uid: " + uid);
        JSONObject res = new JSONObject();
        res.put("code", 200);
        res.put("status", "success");
        res.put("uid", uid);
        if (callback != null) callback.invoke(res);
    }

    /**
     * 删除所有与本模块相关的密钥（不影响其他用途别名）
     * Success: { }
     */
    @UniJSMethod(uiThread = false)
    public void deleteAllKeys(JSONObject options, UniJSCallback callback) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only aliases carrying this module's prefix are deleted; other keystore entries
                // in the app are left untouched.
                if (alias != null && alias.startsWith(KEY_ALIAS_PREFIX)) {
                    keyStore.deleteEntry(alias);
                }
            }

            // 同时清除本模块的 SharedPreferences 存储
            Context appContext = getAppContext();
            if (appContext != null) {
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // clear() drops the credential ids of every uid at once; apply() writes
                // asynchronously, so the reply can precede the disk write.
                prefs.edit().clear().apply();
            }

            Log.d(TAG, "deleteAllKeys called");
            JSONObject res = new JSONObject();
            res.put("code", 200);
            res.put("status", "success");
            if (callback != null) callback.invoke(res);
        } catch (Exception e) {
            Log.e(TAG, "deleteAllKeys error", e);
            JSONObject err = new JSONObject();
            err.put("code", 500);
            err.put("status", "error");
            err.put("message", e.getMessage() != null ? e.getMessage() : e.toString());
            if (callback != null) callback.invoke(err);
        }
    }

    // ===================== 内部工具方法 =====================

    private Context getAppContext() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // Returns the application context rather than the activity; the result is null when
            // there is no SDK instance or no context, and the callers treat that as missing
            // storage.
            return mUniSDKInstance.getContext().getApplicationContext();
        }
        return null;
    }

    private String extractUid(JSONObject options) {
        // "uid" takes precedence over "userId" even when it is blank: {"uid":"", "userId":"7"}
        // yields "", which callers reject as missing, while {"userId":42} yields "42".
        if (options == null) return "";
        Object uidObj = options.get("uid");
        if (uidObj == null) {
            uidObj = options.get("userId");
        }
        return uidObj != null ? String.valueOf(uidObj).trim() : "";
    }

    private String getKeyAlias(String uid) {
        // The uid is appended without escaping, so any uid string maps directly onto one alias.
        return KEY_ALIAS_PREFIX + uid;
    }

    private boolean checkKeyExistsWithoutPrompt(String uid) {
        // Any keystore error is treated as "no key", so checkBiometricStatus can report keyExists
        // false when the key is present but unreadable.
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            return keyStore.containsAlias(getKeyAlias(uid));
        } catch (Exception e) {
            Log.w(TAG, "checkKeyExistsWithoutPrompt error", e);
            return false;
        }
    }

    private void deleteKeyForUid(String uid) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            String alias = getKeyAlias(uid);
            // Deleting an absent alias is skipped, so this is a no-op for uids that were never
            // enrolled.
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (Exception e) {
            Log.w(TAG, "deleteKeyForUid error", e);
        }
    }

    private boolean saveCredentialIdToPrefs(Context context, String uid, String credentialId) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key format "uid_" + uid must match the one used by readCredentialIdFromPrefs and
        // deleteCredentialIdFromPrefs.
        return prefs.edit().putString("uid_" + uid, credentialId).commit();
    }

    private String readCredentialIdFromPrefs(Context context, String uid) {
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("uid_" + uid, null);
    }

    private void deleteCredentialIdFromPrefs(Context context, String uid) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() is asynchronous and its outcome is not checked, unlike the commit() used when
        // saving.
        prefs.edit().remove("uid_" + uid).apply();
    }

    /**
     * Right-aligns a big-endian integer into a 32-byte slot of dst and relies on dst being
     * zero-filled, so the skipped leading bytes act as zero padding; a null src leaves the slot
     * all zeros.
     */
    private void fill32Bytes(byte[] src, byte[] dst, int dstOffset) {
        if (src == null) return;
        int srcPos = 0;
        int len = src.length;
        // A 33-byte source with a leading zero is a sign byte, e.g. 00 9A … becomes the 32 bytes
        // 9A ….
        if (len > 32 && src[0] == 0) { // remove sign byte if present
            srcPos = 1;
            len = 32;
        }
        // A shorter source is padded at the front: a 31-byte X gives pad 1 and is copied starting
        // at dstOffset + 1. The length must be at most 32 after the sign-byte trim, or pad becomes
        // negative and arraycopy throws.
        int pad = 32 - len;
        System.arraycopy(src, srcPos, dst, dstOffset + pad, len);
    }
}
