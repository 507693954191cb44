/*
 * Robolectric tests of the secure token plugin and the vault behind it, with the key store
 * provider installed before each activity is built. Most tests send set, get, take and clear
 * through the bridge. Two tests build a vault directly over the plugin's preferences file, one to
 * plant damaged blobs and one to remove the key store provider. The checks look at the raw
 * preferences and at whether the key alias exists.
 */
package ir.garsalor.app.auth;

import static ir.garsalor.app.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import crypto.KeystoreCipher;
import gate.VaultGate;
import ir.garsalor.app.MainActivity;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storage.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class SecureTokenTest {
  private MainActivity activity;
  private SharedPreferences prefs;

  @Before
  public void start() {
    AndroidKeyStoreProvider.install();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    prefs = activity.getSharedPreferences(SecureTokenPlugin.FILE, Context.MODE_PRIVATE);
  }

  private PluginCall call(String method, String json) throws Exception {
    return settle(activity.call("SecureToken", method, new JSObject(json)));
  }

  private Object token(String method) throws Exception {
    // A stored token comes back as a string; an empty vault answers with JSON null.
    return call(method, "{}").getResult().get("token");
  }

  private static boolean hasKey() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // The same alias KeystoreCipher generates its key under.
    return store.containsAlias("garsalor_refresh_token_key");
  }

  @Test
  public void setStoresOneSealedBlobThatGetReads() throws Exception {
    assertTrue(call("set", "{\"token\":\"abc\"}").getResult() != null);
    String blob = prefs.getString("blob", null);
    // The file holds only the blob key, so nothing else is written beside it, the clear token
    // included.
    assertEquals(1, prefs.getAll().size());
    // Expected shape: two base64 runs joined by a single colon, and the plain token text must not
    // appear anywhere in it.
    assertTrue(blob.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
    assertFalse(blob.contains("abc"));
    assertEquals("abc", token("get"));
  }

  @Test
  public void setWithoutTokenRejects() throws Exception {
    for (String json : new String[] {"{}", "{\"token\":\"\"}"}) {
      // There is no settle here, because the rejection is expected to be settled as soon as the
      // call returns.
      PluginCall call = activity.call("SecureToken", "set", new JSObject(json));
      assertTrue(call.isSettled());
      assertEquals("token is required", call.getErrorMessage());
    }
    // Neither rejected call wrote anything to the file.
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test
  public void takeReadsAndWipes() throws Exception {
    call("set", "{\"token\":\"abc\"}");
    assertEquals("abc", token("take"));
    // take empties the vault, so a second take and a following get both find nothing.
    assertEquals(JSONObject.NULL, token("take"));
    assertEquals(JSONObject.NULL, token("get"));
  }

  @Test
  public void clearWipesTheBlobAndTheKey() throws Exception {
    call("set", "{\"token\":\"abc\"}");
    assertTrue(hasKey());
    assertTrue(call("clear", "{}").getResult() != null);
    assertEquals(JSONObject.NULL, token("get"));
    // clear removes the key store entry as well as the blob, so the next set generates a new key.
    assertFalse(hasKey());
  }

  @Test
  public void blobOfWrongShapeOrThatNoLongerDecryptsReadsAsNullAndIsWiped() throws Exception {
    // The vault is built directly over the plugin's preferences, so the test can write bad blobs
    // under the same key; the ids 8 and 12 are not read.
    TokenVault vault = new TokenVault(new KeystoreCipher(8), new PrefsStore(12, prefs), new VaultGate());
    vault.writeToken("abc");
    String good = prefs.getString("blob", null);
    // Keeps the first part and puts four base64 characters in front of the second, which gives a
    // blob of the right shape whose sealed bytes no longer pass the GCM check.
    String other = good.substring(0, good.indexOf(':') + 1) + "AAAA" + good.substring(good.indexOf(':') + 1);
    // An empty first part, an empty second part, no colon, and altered bytes: each reads as null
    // and removes the blob.
    for (String blob : new String[] {":abc", "abc:", "abc", other}) {
      prefs.edit().putString("blob", blob).commit();
      assertNull(blob, vault.readToken());
      assertFalse(blob, prefs.contains("blob"));
    }
  }

  @Test
  public void failedWriteWipesAndRethrows() throws Exception {
    TokenVault vault = new TokenVault(new KeystoreCipher(8), new PrefsStore(12, prefs), new VaultGate());
    vault.writeToken("old");
    // With the provider removed, the key lookup in the write throws; the vault must still remove
    // the old blob, so the earlier token cannot be read afterwards.
    Security.removeProvider("AndroidKeyStore");
    assertThrows(KeyStoreException.class, () -> vault.writeToken("new"));
    assertFalse(prefs.contains("blob"));
  }
}
