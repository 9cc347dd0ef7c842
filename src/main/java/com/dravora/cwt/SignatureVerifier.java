/*
 * Decodes a base64 RSA public key and checks base64 SHA1withRSA signatures over purchase data with
 * it, turning every failure into null or false with a log line instead of an exception.
 */
package com.dravora.cwt;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks in-app purchase signatures (SHA1withRSA) against the app's public key.
 */
public class SignatureVerifier {

  // Returns the RSA key of a base64 X.509 text, or null when the text is no key.
  public static PublicKey decodePublicKey(String encodedPublicKey) {
    try {
      // Bad base64 throws IllegalArgumentException, which the catch-all turns into null just like
      // a malformed key.
      byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
      return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
    } catch (Exception e) {
      Log.e("RMC_Debug", "Invalid public key.");
      return null;
    }
  }

  // False on any failure: no key, a malformed signature or one that does not match the data.
  public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
    try {
      Signature verifier = Signature.getInstance("SHA1withRSA");
      // A null key makes initVerify throw, so the result is false.
      verifier.initVerify(publicKey);
      // getBytes uses the platform default charset, which is UTF-8 on Android.
      verifier.update(signedData.getBytes());
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      Log.e("RMC_Debug", "Signature verification failed.");
      return false;
    }
  }
}
