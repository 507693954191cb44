/*
 * Stand-in for Capacitor's BridgeActivity (com.getcapacitor), which no registry serves here. It
 * stands for the web page's side of the bridge: it makes each registered plugin on create, calls
 * load() and, on destroy, handleOnDestroy(); call() invokes a @PluginMethod by plugin name, method
 * name and JSON data, as the page would, and events from notifyListeners go to the listener.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends AppCompatActivity {
  /** Receives the events plugins emit, as the page's listeners would. */
  public interface Listener {
    void onEvent(String plugin, String event, JSObject data);
  }

  private final List<Class<? extends Plugin>> pluginTypes = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private volatile Listener listener;

  public void registerPlugin(Class<? extends Plugin> type) {
    pluginTypes.add(type);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> type : pluginTypes) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot make " + type.getName(), e);
      }
    }
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    super.onDestroy();
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  void emit(String plugin, String event, JSObject data) {
    Listener current = listener;
    if (current != null) current.onEvent(plugin, event, data);
  }

  /** Calls plugin.method(data) as the page does; the returned call settles now or later. */
  public PluginCall call(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    Plugin plugin = plugins.get(pluginName);
    try {
      if (plugin == null) throw new NoSuchMethodException(pluginName);
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, call);
    } catch (NoSuchMethodException | IllegalAccessException e) {
      call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED", e);
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()), null, e);
    }
    return call;
  }
}
