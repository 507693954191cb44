/*
 * Stand-in for Capacitor's JSObject (com.getcapacitor), which no registry serves here: a JSON
 * object whose put returns itself and never throws, as the plugins call it.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      // A value JSON can't hold (NaN, a null key) is left out.
    }
    return this;
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, double value) {
    return put(key, (Object) value);
  }
}
