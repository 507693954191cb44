/*
 * Stand-in for the push library's app registry that AppSettingsPlugin reads under its shortened
 * name a3.g: a lock and the map of registered push app instances. Nothing in this build registers
 * one, so the map stays empty.
 */
package a3;

import java.util.HashMap;
import java.util.Map;

public final class g {
  private g() {}

  public static final Object j = new Object();
  public static final Map<String, Object> k = new HashMap<>();
}
