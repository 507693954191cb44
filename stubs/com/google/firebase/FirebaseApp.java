/*
 * Stand-in for the push library's app registry, FirebaseApp, which no registry here serves as a
 * jar: AppSettingsPlugin asks it for the registered app instances. Nothing in this build registers
 * one, so the list is empty.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseApp {
  private FirebaseApp() {}

  private static final Object LOCK = new Object();
  /** The registered app instances by name. */
  public static final Map<String, Object> INSTANCES = new HashMap<>();

  /** A copy of the registered instances, taken under the lock. */
  public static List<Object> getApps(Context context) {
    synchronized (LOCK) {
      return new ArrayList<>(INSTANCES.values());
    }
  }
}
