package storage;

import android.content.SharedPreferences;

/** Keeps the vault's blob in its preferences file. */
public final class PrefsStore {
  /** Key the blob is written under; TokenVault reads and removes the same key. */
  private static final String BLOB = "blob";

  public final SharedPreferences prefs;

  /** The id is the caller's own tag; the store doesn't read it. */
  public PrefsStore(int id, SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public void save(String blob) {
    prefs.edit().putString(BLOB, blob).commit();
  }
}
