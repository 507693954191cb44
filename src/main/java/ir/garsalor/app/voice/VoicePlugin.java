/*
 * Exposes the voice feature to JavaScript as the Capacitor plugin Voice. load wires up a shared
 * VoiceAudioSession, a started VoiceNetworkMonitor and two local transport probes, and every
 * plugin method then answers from them. Session and monitor events reach JS through the one sink,
 * which forwards them to notifyListeners. startSession checks microphone permission, takes the
 * audio session and then starts VoiceSessionService, while stopSession stops the service before
 * the session. Most methods resolve with the session's audio state map, adding extra keys where
 * noted.
 */
package ir.garsalor.app.voice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Foreground-service lifecycle plus audio-session control.
 */
@CapacitorPlugin(
  name = "Voice",
  permissions = {
    @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = VoicePlugin.MICROPHONE)
  }
)
public class VoicePlugin extends Plugin {

  // Alias under which RECORD_AUDIO is declared in the plugin annotation.
  static final String MICROPHONE = "microphone";
  // Error codes handed to call.reject so JS can branch on the code rather than on the message
  // text.
  private static final String ERR_PERMISSION = "PERMISSION_DENIED";
  private static final String ERR_INVALID = "DEVELOPER_ERROR";
  private static final String ERR_AUDIO_FOCUS = "AUDIO_FOCUS_DENIED";

  // Kept in a field so that setSink and clearSink receive the same object, because each evaluation
  // of this::forwardEvent may create a new instance.
  private final VoiceEvents.Sink sink = this::forwardEvent;
  private VoiceAudioSession session;
  private VoiceNetworkMonitor network;
  private LocalTransportProvider wifiAware;
  private LocalTransportProvider wifiDirect;

  @Override
  public void load() {
    // Every plugin method dereferences these fields, so they assume load has run. The session
    // comes from getInstance, the same accessor VoiceSessionService uses in its shutdown.
    session = VoiceAudioSession.getInstance(getContext());
    session.setSink(sink);
    // The monitor starts here, runs until handleOnDestroy and reports through the same sink as the
    // session.
    network = new VoiceNetworkMonitor(getContext(), sink);
    network.start();
    wifiAware = new WifiAwareTransportProbe(getContext());
    wifiDirect = new WifiDirectTransportProbe(getContext());
  }

  @Override
  public void handleOnDestroy() {
    if (network != null) {
      network.stop();
    }
    if (session != null) {
      // Only the listener is detached; the shared audio session is left running.
      session.clearSink(sink);
    }
  }

  private void forwardEvent(String eventName, JSObject payload) {
    notifyListeners(eventName, payload);
  }

  @PluginMethod
  public void startSession(PluginCall call) {
    if (!hasMicrophone()) {
      call.reject("microphone permission is required", ERR_PERMISSION, (Exception) null);
      return;
    }
    // A missing key yields the FALSE default, and Boolean.TRUE.equals also maps a null result to
    // false.
    boolean speakerphone = Boolean.TRUE.equals(call.getBoolean("speakerphone", Boolean.FALSE));
    String roomTitle = call.getString("roomTitle", null);
    // Audio focus is taken before the service starts, so a refusal leaves no service running.
    if (!session.start(speakerphone)) {
      call.reject("audio focus was refused", ERR_AUDIO_FOCUS, (Exception) null);
      return;
    }
    // A refused service start does not undo the audio session: the call still resolves with
    // started true and foregroundService false.
    boolean foregroundService = VoiceSessionService.start(getContext(), roomTitle);
    JSObject state = session.getAudioState();
    state.put("started", true);
    state.put("foregroundService", foregroundService);
    call.resolve(state);
  }

  @PluginMethod
  public void stopSession(PluginCall call) {
    // The stop reaches the service as an intent. If session.stop() has already finished when the
    // service runs shutdown, isActive is false there and no sessionEnded event is sent.
    VoiceSessionService.stop(getContext());
    session.stop();
    call.resolve(session.getAudioState());
  }

  @PluginMethod
  public void setMute(PluginCall call) {
    // A null default means an absent mute key is rejected instead of being read as false.
    Boolean mute = call.getBoolean("mute", null);
    if (mute == null) {
      call.reject("mute is required", ERR_INVALID, (Exception) null);
      return;
    }
    session.setMute(mute);
    call.resolve(session.getAudioState());
  }

  @PluginMethod
  public void setSpeakerphone(PluginCall call) {
    Boolean enabled = call.getBoolean("enabled", null);
    if (enabled == null) {
      call.reject("enabled is required", ERR_INVALID, (Exception) null);
      return;
    }
    session.setSpeakerphone(enabled);
    call.resolve(session.getAudioState());
  }

  @PluginMethod
  public void getAudioState(PluginCall call) {
    JSObject state = session.getAudioState();
    // Read live from the service's static flag, which is true only after its foreground start
    // succeeded.
    state.put("foregroundService", VoiceSessionService.isRunning());
    state.put("hasMicrophonePermission", hasMicrophone());
    call.resolve(state);
  }

  @PluginMethod
  public void getNetworkState(PluginCall call) {
    call.resolve(network.getState());
  }

  @PluginMethod
  public void isWifiAwareAvailable(PluginCall call) {
    // Returns the same describe() result that getTransportCapabilities nests under wifiAware.
    call.resolve(wifiAware.describe());
  }

  @PluginMethod
  public void isWifiDirectAvailable(PluginCall call) {
    call.resolve(wifiDirect.describe());
  }

  @PluginMethod
  public void getTransportCapabilities(PluginCall call) {
    // Built fresh on each call. webrtc is always reported as true, and the two transport entries
    // use the same describe calls as the dedicated methods.
    JSObject capabilities = new JSObject();
    capabilities.put("platform", "android");
    capabilities.put("apiLevel", Build.VERSION.SDK_INT);
    capabilities.put("webrtc", true);
    capabilities.put("wifiAware", wifiAware.describe());
    capabilities.put("wifiDirect", wifiDirect.describe());
    call.resolve(capabilities);
  }

  @PluginMethod
  public void openVoiceSettings(PluginCall call) {
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
      // getContext() is not necessarily an Activity, and starting an activity from a non-Activity
      // context needs NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception exception) {
      // The failure reaches JS with SETTINGS_UNAVAILABLE as its message and no error code.
      call.reject("SETTINGS_UNAVAILABLE", null, exception);
    }
  }

  // Only reads the current grant and never prompts, so startSession fails at once when permission
  // is missing.
  private boolean hasMicrophone() {
    return getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
      == PackageManager.PERMISSION_GRANTED;
  }
}
