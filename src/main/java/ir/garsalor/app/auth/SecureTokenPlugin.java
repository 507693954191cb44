package ir.garsalor.app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import crypto.KeystoreCipher;

import gate.VaultGate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import storage.PrefsStore;

/**
 * Stores, reads and clears the session token through {@link TokenVault}.
 *
 * <p>Every call is answered from a single background worker.
 */
@CapacitorPlugin(name = "SecureToken")
public class SecureTokenPlugin extends Plugin {
  /**
   * Preferences file name passed to getSharedPreferences; changing it means the vault reads a
   * different file.
   */
  static final String FILE = "garsalor_secure_session";
  /** One worker keeps vault access serial and off the plugin dispatch thread. */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  private TokenVault vault;

  /** Created lazily on first use. */
  private synchronized TokenVault vault() {
    if (vault == null) {
      SharedPreferences prefs = getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
      vault =
          new TokenVault(
              new KeystoreCipher(8),
              new PrefsStore(12, prefs),
              new VaultGate());
    }
    return vault;
  }

  /**
   * A null token goes out as JSON null, so "token" is always present in the result.
   */
  private static JSObject answer(String token) {
    JSObject result = new JSObject();
    result.put("token", token == null ? JSONObject.NULL : token);
    return result;
  }

  @PluginMethod
  public void get(PluginCall call) {
    // Read failures resolve with a null token rather than rejecting, so JS sees a missing and an
    // unreadable token the same way.
    worker.execute(
        () -> {
          try {
            call.resolve(answer(vault().readToken()));
          } catch (Exception e) {
            call.resolve(answer(null));
          }
        });
  }

  @PluginMethod
  public void clear(PluginCall call) {
    worker.execute(
        () -> {
          try {
            TokenVault v = vault();
            // Same monitor as TokenVault's synchronized methods, so a wipe cannot interleave with
            // a read or write.
            synchronized (v) {
              v.wipe();
            }
          } catch (Exception e) {
            // Clearing always resolves.
          }
          call.resolve();
        });
  }

  /**
   * Reads and wipes in one step, held under the vault's lock so two concurrent takes cannot both
   * see the token.
   */
  @PluginMethod
  public void take(PluginCall call) {
    worker.execute(
        () -> {
          try {
            String token;
            TokenVault v = vault();
            synchronized (v) {
              // readToken is synchronized on this vault too; the lock is re-entrant, so this
              // nested acquire does not block.
              token = v.readToken();
              v.wipe();
            }
            call.resolve(answer(token));
          } catch (Exception e) {
            call.resolve(answer(null));
          }
        });
  }

  @PluginMethod
  public void set(PluginCall call) {
    // Checked on the calling thread, so a missing or empty token is rejected without queuing work.
    String token = call.getString("token", null);
    if (token == null || token.isEmpty()) {
      call.reject("token is required", null, (Exception) null);
      return;
    }
    worker.execute(
        () -> {
          try {
            vault().writeToken(token);
            call.resolve();
          } catch (Exception e) {
            call.reject(e.getMessage(), null, e);
          }
        });
  }

  @Override
  public void handleOnDestroy() {
    // Tasks already queued still run; any execute after this throws RejectedExecutionException.
    worker.shutdown();
    super.handleOnDestroy();
  }
}
