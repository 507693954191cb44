/*
 * Stand-in for Capacitor's PluginCall (com.getcapacitor), which no registry serves here: one call
 * from the page, with its JSON data, settled once by resolve or reject. The answer is kept so the
 * caller (BridgeActivity's caller, in place of the page) can read it, from any thread.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
  private final JSObject data;
  private volatile boolean settled;
  private volatile JSObject result;
  private volatile String errorMessage;
  private volatile String errorCode;

  public PluginCall(JSObject data) {
    this.data = data == null ? new JSObject() : data;
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public Integer getInt(String name) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : null;
  }

  public Long getLong(String name) {
    Object value = data.opt(name);
    return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : null;
  }

  public JSArray getArray(String name) {
    Object value = data.opt(name);
    try {
      return value instanceof JSONArray ? new JSArray(value.toString()) : null;
    } catch (JSONException e) {
      return null;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public synchronized void resolve(JSObject value) {
    if (settled) return;
    result = value;
    settled = true;
  }

  public synchronized void reject(String message, String code, Exception exception) {
    if (settled) return;
    errorMessage = message;
    errorCode = code;
    settled = true;
  }

  public boolean isSettled() {
    return settled;
  }

  /** What resolve handed over, or null while unsettled or after a reject. */
  public JSObject getResult() {
    return result;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
