/*
 * Encrypts and decrypts byte arrays with an AES key held in the Android key store under one fixed
 * alias. encrypt looks the key up through key(), generates it in the store if it is absent, and
 * returns the IV the cipher chose together with the sealed bytes. decrypt needs that same IV and a
 * key that is already present, so a decrypt before any encrypt, or after the alias has been
 * deleted, fails instead of producing output.
 */
package crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import common.ValuePair;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES/GCM with a key kept in the Android key store, made on the first encrypt. */
public final class KeystoreCipher {
  /**
   * Provider and key store type name; key generation and lookup both use it, so the key generated
   * in encrypt is the one key() finds later.
   */
  private static final String STORE = "AndroidKeyStore";
  /** The alias TokenVault.wipe deletes. */
  private static final String ALIAS = "garsalor_refresh_token_key";
  /**
   * Used for both directions, so a blob sealed by encrypt opens in decrypt; GCM needs no padding.
   */
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";

  /** The id is the caller's own tag; the cipher doesn't read it. */
  public KeystoreCipher(int id) {}

  /** Seals the bytes; first is the IV, second the sealed bytes. */
  public synchronized ValuePair encrypt(byte[] plain)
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
    SecretKey key = key();
    // A missing key is created here once, and later calls find it in the store, so every blob
    // sealed here uses one key until the alias is removed.
    if (key == null) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
      // The key is restricted to GCM with no padding, for both encrypt and decrypt, which matches
      // TRANSFORMATION.
      generator.init(
          new KeyGenParameterSpec.Builder(
                  ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .build());
      key = generator.generateKey();
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // No IV is passed, so the provider picks a new one for each encrypt; it is read back after
    // init and returned because decrypt cannot rebuild it.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // The output is the ciphertext followed by the GCM tag.
    byte[] sealed = cipher.doFinal(plain);
    return new ValuePair(cipher.getIV(), sealed);
  }

  /**
   * Opens a blob made by encrypt; iv and sealed must be the pair it returned, and a changed byte
   * in either makes the tag check fail so doFinal throws.
   */
  public synchronized byte[] decrypt(byte[] iv, byte[] sealed) throws Exception {
    SecretKey key = key();
    // A newly generated key could not open anything sealed with the old one, so a missing key
    // fails here instead of being created.
    if (key == null) throw new KeyStoreException("no key");
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // The tag length is given as 128 bits; it has to match the tag that encrypt produced, or
    // doFinal fails.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
    return cipher.doFinal(sealed);
  }

  /**
   * Looks the alias up again on every call, so a key deleted by another caller is noticed on the
   * next encrypt or decrypt.
   */
  private static SecretKey key()
      throws IOException,
          KeyStoreException,
          NoSuchAlgorithmException,
          UnrecoverableEntryException,
          CertificateException {
    KeyStore store = KeyStore.getInstance(STORE);
    // This store type must be loaded before any lookup; it takes no stream and no password.
    store.load(null);
    KeyStore.Entry entry = store.getEntry(ALIAS, null);
    // Any other entry type, or no entry, counts as no key, which makes encrypt generate one and
    // makes decrypt throw.
    return entry instanceof KeyStore.SecretKeyEntry
        ? ((KeyStore.SecretKeyEntry) entry).getSecretKey()
        : null;
  }
}
