/*
 * Checks a purchase signature in two steps: verifyPurchase first rejects missing input, then
 * generatePublicKey turns the base64 key into an RSA PublicKey, and verify checks the base64
 * signature over the data with that key. A malformed key ends in an IOException for the caller,
 * while a malformed or non-matching signature only gives false and a warning in the log.
 */
package com.cydalin.wutsapper.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * Checks that a purchase's data was signed by Google Play with the app's licence key (the
 * base64 X.509 RSA public key of the Play Console). An empty key, data or signature never verifies.
 */
public final class Security {
    private static final String TAG = "BillingSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private Security() {
    }

    /**
     * @throws IOException if the key is not a valid base64 X.509 key
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // TextUtils.isEmpty is true for null as well as for an empty string, so null input also
        // returns false here.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            KLog.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        // An IOException from a bad key is not caught, so the caller can tell a broken key apart
        // from a rejected purchase.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on bad base64; both that and a bad key
            // spec reach the caller as an IOException.
            throw new IOException("Invalid key specification: " + e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            KLog.w(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the default charset, which is UTF-8 on Android.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                KLog.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            KLog.w(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            KLog.w(TAG, "Signature exception.");
        }
        // Reached after an invalid key or a signature exception, both logged above; neither is
        // passed on to the caller.
        return false;
    }
}
