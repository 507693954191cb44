package ir.garsalor.app.auth;

import android.util.Base64;

import common.ValuePair;

import crypto.KeystoreCipher;

import gate.VaultGate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import storage.PrefsStore;

/**
 * Stores the refresh token as one opaque blob: two Base64 parts joined by ':'.
 */
public final class TokenVault {
  /**
   * Preference key the encrypted blob is read from and removed under.
   */
  private static final String BLOB = "blob";

  public final KeystoreCipher cipher;
  public final PrefsStore store;

  public TokenVault(
      KeystoreCipher cipher, PrefsStore store, VaultGate gate) {
    this.cipher = cipher;
    this.store = store;
  }

  /** The stored token, or null. A blob that no longer decrypts is treated as absent. */
  public synchronized String readToken() {
    String blob = store.prefs.getString(BLOB, null);
    if (blob == null || blob.isEmpty()) return null;
    try {
      // The blob must have a non-empty part on each side of the first ':'. For example ":abc"
      // gives at = 0 and "abc:" gives at = 3 = length - 1, and both are rejected.
      int at = blob.indexOf(":");
      if (at <= 0 || at == blob.length() - 1) {
        throw new IllegalStateException("shape");
      }
      byte[] iv = Base64.decode(blob.substring(0, at), Base64.NO_WRAP);
      byte[] sealed = Base64.decode(blob.substring(at + 1), Base64.NO_WRAP);
      return new String(cipher.decrypt(iv, sealed), StandardCharsets.UTF_8);
    } catch (Exception e) {
      wipe();
      return null;
    }
  }

  /**
   * Precondition: token is non-null; getBytes on null throws inside the try, so the stored token
   * is wiped before the exception reaches the caller.
   */
  public synchronized void writeToken(String token)
      throws IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableEntryException,
          CertificateException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    try {
      ValuePair sealed =
          cipher.encrypt(token.getBytes(StandardCharsets.UTF_8));
      store.save(
          Base64.encodeToString((byte[]) sealed.first, Base64.NO_WRAP)
              + ":"
              + Base64.encodeToString((byte[]) sealed.second, Base64.NO_WRAP));
    } catch (Exception e) {
      // A failed write leaves nothing stored.
      wipe();
      // Rethrown unchanged after wiping, so the caller sees the original failure.
      throw e;
    }
  }

  /** Forgets the token and, best-effort, deletes the Keystore key. */
  public void wipe() {
    // The blob removal and the key deletion are guarded separately, so a failure in one still lets
    // the other run.
    try {
      store.prefs.edit().remove(BLOB).commit();
    } catch (RuntimeException ignored) {
    }
    try {
      // Holds the cipher's monitor while the key entry is deleted.
      synchronized (cipher) {
        try {
          KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
          keyStore.load(null);
          if (keyStore.containsAlias("garsalor_refresh_token_key")) {
            keyStore.deleteEntry("garsalor_refresh_token_key");
          }
        } catch (Exception ignored) {
        }
      }
    } catch (RuntimeException ignored) {
    }
  }
}
