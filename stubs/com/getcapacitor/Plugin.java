/*
 * Stand-in for Capacitor's Plugin base class (com.getcapacitor), which no registry serves here.
 * BridgeActivity makes each plugin, hands it the activity and passes its events on.
 */
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

public class Plugin {
  BridgeActivity bridge;

  public void load() {}

  public void handleOnDestroy() {}

  public Context getContext() {
    return bridge;
  }

  public AppCompatActivity getActivity() {
    return bridge;
  }

  protected void notifyListeners(String eventName, JSObject data) {
    bridge.emit(getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data);
  }
}
