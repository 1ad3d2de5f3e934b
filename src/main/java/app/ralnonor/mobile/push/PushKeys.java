package app.ralnonor.mobile.push;

import android.content.Context;
import android.util.Base64;

import app.ralnonor.mobile.Vault;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * The push key pair and auth secret, kept in the {@link Vault} as base64url strings.
 */
public final class PushKeys {
  private PushKeys() {}

  private static final String PRIV = "push.priv";
  private static final String PUB = "push.pub";
  private static final String AUTH = "push.auth";

  /** Returns the existing pair, or makes and keeps one. Every transport asks the same
   *  way: generate their own and the one sent to the server stops being the one its
   *  payloads are encrypted to. */
  public static synchronized Ece.Keys get(Context ctx) {
    // Synchronized, so two transports asking at once get one pair, not two.
    Vault v = Vault.of(ctx);
    String pr = v.get(PRIV), pu = v.get(PUB), au = v.get(AUTH);
    if (pr != null && pu != null && au != null) {
      try {
        // A stored value that does not decode is replaced by a freshly generated pair.
        return new Ece.Keys(dec(pr), dec(pu), dec(au));
      } catch (IllegalArgumentException ignored) {
      }
    }
    try {
      Ece.Keys k = Ece.generate(new SecureRandom());
      // Private half first, so PUB, which exists() checks, is written after it.
      v.put(PRIV, enc(k.privateKey));
      v.put(PUB, enc(k.publicKey));
      v.put(AUTH, enc(k.auth));
      return k;
    } catch (GeneralSecurityException e) {
      // Unchecked, so callers are not forced to handle it.
      throw new IllegalStateException("P-256 unavailable", e);
    }
  }

  public static boolean exists(Context ctx) {
    return Vault.of(ctx).get(PUB) != null;
  }

  public static String p256dh(Ece.Keys k) {
    return enc(k.publicKey);
  }

  /** The auth secret, base64url without padding. */
  public static String auth(Ece.Keys k) {
    return enc(k.auth);
  }

  public static void forget(Context ctx) {
    Vault.of(ctx).remove(PRIV, PUB, AUTH);
  }

  public static String enc(byte[] b) {
    // 16 bytes become 22 characters, with no '=' and with '-' and '_' in place of '+' and '/'.
    return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  public static byte[] dec(String s) {
    return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP);
  }
}
