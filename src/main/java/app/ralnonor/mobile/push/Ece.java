package app.ralnonor.mobile.push;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 8291 (Web Push message encryption) aes128gcm decryption. Pure Java, no
 * Android dependencies.
 *
 * Only the receiving side lives here (generate + decrypt); we are the
 * subscription, never the sender.
 */
public final class Ece {

  /** Largest body accepted. */
  public static final int MAX_BODY = 8192;

  private static final int KEYID_LEN = 65;
  private static final int TAG = 16;
  private static final int HEADER = 16 + 4 + 1 + KEYID_LEN + TAG; // salt+rs+idlen+keyid+tag
  private static final byte[] IKM_INFO =
      "WebPush: info\u0000".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] CEK_INFO =
      "Content-Encoding: aes128gcm\u0000\u0001".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] NONCE_INFO =
      "Content-Encoding: nonce\u0000\u0001".getBytes(StandardCharsets.US_ASCII);

  private Ece() {}

  /** The device's keypair + auth secret, as the raw bytes the wire needs. */
  public static final class Keys {
    /** P-256 private scalar, fixed 32 bytes. */
    public final byte[] privateKey;
    /** Uncompressed P-256 public point, 0x04 || X || Y (65 bytes). */
    public final byte[] publicKey;
    /** RFC 8291 auth secret, 16 random bytes. */
    public final byte[] auth;

    public Keys(byte[] privateKey, byte[] publicKey, byte[] auth) {
      if (privateKey.length != 32 || publicKey.length != 65 || publicKey[0] != 0x04
          || auth.length != 16) throw new IllegalArgumentException("bad key material");
      this.privateKey = privateKey;
      this.publicKey = publicKey;
      this.auth = auth;
    }
  }

  /** Fresh subscription keys. Throws GeneralSecurityException only if the
   *  platform P-256 provider is missing. */
  public static Keys generate(SecureRandom rng) throws GeneralSecurityException {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
    kpg.initialize(new ECGenParameterSpec("secp256r1"), rng);
    KeyPair kp = kpg.generateKeyPair();
    byte[] priv = fixed(((ECPrivateKey) kp.getPrivate()).getS(), 32);
    ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
    byte[] pub = new byte[65];
    pub[0] = 0x04;
    System.arraycopy(fixed(w.getAffineX(), 32), 0, pub, 1, 32);
    System.arraycopy(fixed(w.getAffineY(), 32), 0, pub, 33, 32);
    byte[] auth = new byte[16];
    rng.nextBytes(auth);
    return new Keys(priv, pub, auth);
  }

  /** Decrypt an aes128gcm body addressed to {@code key}. Throws
   *  {@link GeneralSecurityException} on anything malformed or unauthentic. */
  public static byte[] decrypt(byte[] body, Keys key) throws GeneralSecurityException {
    if (body == null || body.length < HEADER + 1 || body.length > MAX_BODY)
      throw new GeneralSecurityException("bad length");
    byte[] salt = Arrays.copyOfRange(body, 0, 16);
    long recSize = ((body[16] & 0xFFL) << 24) | ((body[17] & 0xFFL) << 16)
        | ((body[18] & 0xFFL) << 8) | (body[19] & 0xFFL);
    int keyIdLen = body[20] & 0xFF;
    // Every record is followed by its 16-byte tag, so a server can only ever
    // send record sizes strictly above that. This rejects 0 before it becomes
    // an infinite loop.
    if (recSize < TAG + 2 || keyIdLen != KEYID_LEN || body.length < HEADER + 1)
      throw new GeneralSecurityException("bad header");
    // The key id IS the sender's ECDH public key — it is part of the key schedule,
    // not a routing hint we may skip. A keyid the ECDH cannot parse is a dead push.
    byte[] sender = Arrays.copyOfRange(body, 21, 21 + KEYID_LEN);

    byte[] ecdh = agree(key.privateKey, sender);
    byte[] ikm = hmac(key.auth, ecdh);
    byte[] info = concat(IKM_INFO, key.publicKey, sender, new byte[]{1});
    byte[] prk = hmac(salt, hmac(ikm, info));
    byte[] cek = Arrays.copyOf(hmac(prk, CEK_INFO), 16);
    byte[] nonce = Arrays.copyOf(hmac(prk, NONCE_INFO), 12);

    // One key, one content encoding: positions are XORed into the nonce, so the
    // seq counter must be continuous across records or GCM reuses a nonce.
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    int offset = 21 + KEYID_LEN;
    long seq = 0;
    while (offset < body.length) {
      int end = (int) Math.min(body.length, offset + recSize);
      boolean last = end == body.length;
      byte[] record = record(cek, nonce(nonce, seq), body, offset, end - offset);
      int idx = record.length - 1;
      while (idx >= 0 && record[idx] == 0) idx--;
      if (idx < 0) throw new GeneralSecurityException("no delimiter");
      if (record[idx] != (last ? 2 : 1)) throw new GeneralSecurityException("bad delimiter");
      plain.write(record, 0, idx);
      offset = end;
      seq++;
    }
    return plain.toByteArray();
  }

  private static byte[] record(byte[] cek, byte[] nonce, byte[] body, int off, int len)
      throws GeneralSecurityException {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"),
        new GCMParameterSpec(128, nonce));
    return c.doFinal(body, off, len);
  }

  /** base nonce XOR the big-endian sequence number in its last 8 bytes. */
  private static byte[] nonce(byte[] base, long seq) {
    byte[] out = base.clone();
    for (int i = 0; i < 8; i++) out[11 - i] ^= (byte) (seq >>> (8 * i));
    return out;
  }

  private static byte[] agree(byte[] privBytes, byte[] sender) throws GeneralSecurityException {
    ECParameterSpec spec = p256();
    KeyFactory kf = KeyFactory.getInstance("EC");
    ECPrivateKey priv = (ECPrivateKey) kf.generatePrivate(
        new ECPrivateKeySpec(new BigInteger(1, privBytes), spec));
    if (sender.length != 65 || sender[0] != 0x04)
      throw new GeneralSecurityException("bad sender key");
    ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(sender, 1, 33)),
        new BigInteger(1, Arrays.copyOfRange(sender, 33, 65)));
    ECPublicKey pub = (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(point, spec));
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(priv);
    ka.doPhase(pub, true);
    return ka.generateSecret();
  }

  private static ECParameterSpec p256() throws GeneralSecurityException {
    AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
    params.init(new ECGenParameterSpec("secp256r1"));
    try {
      return params.getParameterSpec(ECParameterSpec.class);
    } catch (InvalidParameterSpecException e) {
      throw new GeneralSecurityException(e);
    }
  }

  private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data);
  }

  private static byte[] concat(byte[]... parts) {
    int len = 0;
    for (byte[] p : parts) len += p.length;
    byte[] out = new byte[len];
    int at = 0;
    for (byte[] p : parts) {
      System.arraycopy(p, 0, out, at, p.length);
      at += p.length;
    }
    return out;
  }

  /** BigInteger -> fixed-width big-endian, stripping/padding the sign byte. */
  static byte[] fixed(BigInteger v, int len) {
    byte[] raw = v.toByteArray();
    if (raw.length == len) return raw;
    if (raw.length > len) return Arrays.copyOfRange(raw, raw.length - len, raw.length);
    byte[] out = new byte[len];
    System.arraycopy(raw, 0, out, len - raw.length, raw.length);
    return out;
  }
}
