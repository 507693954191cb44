/*
 * Robolectric tests of the voice plugin and the classes behind it: the process-wide audio session,
 * the foreground session service, the network and audio focus callbacks, the Wi-Fi transport
 * probes and the deferred session tasks. Before each test the session and the service's running
 * flag are reset, a new activity is built, and every plugin event is recorded as 'plugin event
 * data' text, so tests compare events as strings. Service starts the plugin asks for are delivered
 * by hand with the queued intent. Platform state such as permissions, audio mode, network
 * capabilities and device lists is set through Robolectric shadows.
 */
package ir.garsalor.app.voice;

import static ir.garsalor.app.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import ir.garsalor.app.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
  /**
   * Events in the order they arrive; tests read them by index or compare the whole list.
   */
  private final List<String> events = new ArrayList<>();
  private Application app;
  private AudioManager audio;
  private MainActivity activity;

  @Before
  public void start() {
    // The session and the service's flag are process-wide; each test starts a fresh process.
    ReflectionHelpers.setStaticField(VoiceAudioSession.class, "instance", null);
    // Set through reflection; a true value left over from an earlier test would make isRunning
    // report a service this test never started.
    ReflectionHelpers.setStaticField(VoiceSessionService.class, "running", false);
    app = RuntimeEnvironment.getApplication();
    audio = app.getSystemService(AudioManager.class);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Registered after setup, so events sent while the activity is being created are not recorded.
    activity.setListener((plugin, event, data) -> events.add(plugin + " " + event + " " + data));
  }

  private PluginCall call(String method, String json) throws Exception {
    return settle(activity.call("Voice", method, new JSObject(json)));
  }

  private JSONObject resolved(String method, String json) throws Exception {
    // Null when the call was rejected; the caller then fails on its first field read.
    return call(method, json).getResult();
  }

  private String rejected(String method, String json) throws Exception {
    PluginCall call = call(method, json);
    assertNull(call.getResult());
    return call.getErrorCode() + ": " + call.getErrorMessage();
  }

  /** Runs the next service start the app asked for, as the system would. */
  private ServiceController<VoiceSessionService> runService() {
    Intent intent = shadowOf(app).getNextStartedService();
    // Builds a new service around the next queued start intent and delivers that intent once, with
    // start id 1.
    return Robolectric.buildService(VoiceSessionService.class, intent).create().startCommand(0, 1);
  }

  private Notification startWithMicrophone(String roomTitle) throws Exception {
    // Granted first, because startSession rejects without the microphone permission.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // JSONObject.quote turns any title, spaces included, into a valid JSON string.
    JSONObject state = resolved("startSession", "{\"roomTitle\":" + JSONObject.quote(roomTitle) + "}");
    // The answer already reports active, started and foregroundService before the service runs,
    // because at this point its start is only queued.
    assertTrue(state.getBoolean("active") && state.getBoolean("started") && state.getBoolean("foregroundService"));
    return shadowOf(runService().get()).getLastForegroundNotification();
  }

  @Test
  public void startSessionNeedsTheMicrophone() throws Exception {
    // The call is rejected before any service start is queued and before the session is marked
    // active.
    assertEquals("PERMISSION_DENIED: microphone permission is required", rejected("startSession", "{}"));
    assertNull(shadowOf(app).getNextStartedService());
    assertFalse(VoiceAudioSession.getInstance(app).isActive());
  }

  @Test
  public void startSessionRunsTheForegroundServiceWithItsNotification() throws Exception {
    // The surrounding spaces are trimmed, so '  Math  ' shows up as 'Math' in the notification
    // text.
    Notification shown = startWithMicrophone("  Math  ");
    assertEquals(app.getString(ir.garsalor.app.R.string.voice_notification_title),
        shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(app.getString(ir.garsalor.app.R.string.voice_notification_text_room, "Math"),
        shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(VoiceSessionService.CHANNEL_ID, shown.getChannelId());
    // Ongoing, so the user cannot swipe the notification away while the session runs.
    assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Tapping the notification opens the main activity.
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertTrue(VoiceSessionService.isRunning());
    // Starting a session puts the audio mode into communication; stopping it returns the mode to
    // normal.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
  }

  @Test
  public void blankRoomTitleGivesTheGenericText() throws Exception {
    // A title made only of spaces counts as no title, so the generic text is used.
    Notification shown = startWithMicrophone("   ");
    assertEquals(app.getString(ir.garsalor.app.R.string.voice_notification_text),
        shown.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void stopSessionStopsTheServiceAndRestoresTheSavedAudio() throws Exception {
    // Speaker on and microphone muted before the start are the saved values that stopping has to
    // restore.
    audio.setSpeakerphoneOn(true);
    audio.setMicrophoneMute(true);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    resolved("startSession", "{}");
    ServiceController<VoiceSessionService> running = runService();
    // While the session runs, the microphone is unmuted whatever its earlier state was.
    assertFalse(audio.isMicrophoneMute());
    assertFalse(resolved("stopSession", "{}").getBoolean("active"));
    // stopSession does not stop the service directly; it queues a start carrying ACTION_STOP,
    // which is delivered here to the running instance.
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(VoiceSessionService.ACTION_STOP, stop.getAction());
    running.withIntent(stop).startCommand(0, 2);
    assertTrue(shadowOf(running.get()).isStoppedBySelf());
    assertFalse(VoiceSessionService.isRunning());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    // Both flags go back to their values from before startSession, not to defaults.
    assertTrue(audio.isSpeakerphoneOn());
    assertTrue(audio.isMicrophoneMute());
  }

  @Test
  public void muteAndSpeakerphoneNeedTheirKeys() throws Exception {
    // Mute and speakerphone work without an active session, and each answer carries the new state.
    assertTrue(resolved("setMute", "{\"mute\":true}").getBoolean("muted"));
    assertTrue(audio.isMicrophoneMute());
    JSONObject state = resolved("setSpeakerphone", "{\"enabled\":true}");
    assertTrue(state.getBoolean("speakerphone"));
    // The route reads speaker once speakerphone is on; the starting route is earpiece, as the
    // audio state test shows.
    assertEquals("speaker", state.getString("route"));
    // A missing key is rejected; it is not treated as false.
    assertEquals("DEVELOPER_ERROR: mute is required", rejected("setMute", "{}"));
    assertEquals("DEVELOPER_ERROR: enabled is required", rejected("setSpeakerphone", "{}"));
  }

  @Test
  public void audioStateTellsServiceAndPermission() throws Exception {
    JSONObject state = resolved("getAudioState", "{}");
    assertFalse(state.getBoolean("active"));
    assertFalse(state.getBoolean("foregroundService"));
    assertFalse(state.getBoolean("hasMicrophonePermission"));
    // With nothing plugged in, the route is earpiece.
    assertEquals("earpiece", state.getString("route"));
    startWithMicrophone("Math");
    state = resolved("getAudioState", "{}");
    assertTrue(state.getBoolean("foregroundService") && state.getBoolean("hasMicrophonePermission"));
  }

  /**
   * Builds capabilities with one transport, an optional validated flag and link speeds in kbps;
   * more transports can be added to the result afterwards.
   */
  private static NetworkCapabilities caps(int transport, boolean validated, int down, int up) {
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(transport);
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(caps).setLinkDownstreamBandwidthKbps(down);
    shadowOf(caps).setLinkUpstreamBandwidthKbps(up);
    return caps;
  }

  @Test
  public void networkStateAndChangesReachThePage() throws Exception {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
        caps(NetworkCapabilities.TRANSPORT_WIFI, true, 5000, 3000));
    JSONObject state = resolved("getNetworkState", "{}");
    // caps adds no not-metered capability, and the answer reports metered as true even on Wi-Fi.
    assertTrue(state.getBoolean("connected") && state.getBoolean("validated") && state.getBoolean("metered"));
    assertEquals("wifi", state.getString("transport"));
    // 5000 down with 3000 up rates good; the later change to 3000 down with 800 up rates fair.
    assertEquals("good", state.getString("quality"));
    assertEquals(5000, state.getInt("downstreamKbps"));

    // The network callback registered with the connectivity manager; calling it plays the system's
    // part.
    ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    callback.onCapabilitiesChanged(connectivity.getActiveNetwork(),
        caps(NetworkCapabilities.TRANSPORT_CELLULAR, true, 3000, 800));
    String last = events.get(events.size() - 1);
    // Each change is pushed as a networkChanged event, with connected and transport as its first
    // keys.
    assertTrue(last, last.startsWith("Voice networkChanged {\"connected\":true,\"transport\":\"cellular\""));
    assertTrue(last, last.contains("\"quality\":\"fair\""));
  }

  @Test
  public void qualityAndTransportRules() throws Exception {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    // A VPN over Wi-Fi; the expected 'wifi' shows that Wi-Fi is reported over VPN when both
    // transports are present.
    NetworkCapabilities wifiVpn = caps(NetworkCapabilities.TRANSPORT_VPN, true, 0, 2500);
    shadowOf(wifiVpn).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    // In order: unvalidated ethernet at 5000 both ways rates poor; validated ethernet at 0 both
    // ways rates unknown; a VPN at 400 down rates poor despite 9000 up; the VPN over Wi-Fi at 0
    // down and 2500 up rates good.
    NetworkCapabilities[] cases = {
      caps(NetworkCapabilities.TRANSPORT_ETHERNET, false, 5000, 5000),
      caps(NetworkCapabilities.TRANSPORT_ETHERNET, true, 0, 0),
      caps(NetworkCapabilities.TRANSPORT_VPN, true, 400, 9000),
      wifiVpn,
    };
    // A null network is passed, and the events are built from the capabilities alone.
    for (NetworkCapabilities c : cases) callback.onCapabilitiesChanged(null, c);
    String[] expected = {"ethernet poor", "ethernet unknown", "vpn poor", "wifi good"};
    for (int i = 0; i < expected.length; i++) {
      // The events are read by position, so this test relies on no other event arriving in
      // between.
      JSONObject data = new JSONObject(events.get(i).substring("Voice networkChanged ".length()));
      assertEquals(expected[i], data.getString("transport") + " " + data.getString("quality"));
    }
    // After a loss, with no capabilities left, getNetworkState gives the all-off answer with its
    // keys in this fixed order.
    callback.onLost(null);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
    assertEquals("{\"connected\":false,\"transport\":\"none\",\"metered\":false,\"quality\":\"unknown\","
        + "\"downstreamKbps\":0,\"upstreamKbps\":0,\"validated\":false}", resolved("getNetworkState", "{}").toString());
  }

  @Test
  public void transportProbesDescribeThemselves() throws Exception {
    JSONObject aware = resolved("isWifiAwareAvailable", "{}");
    JSONObject direct = resolved("isWifiDirectAvailable", "{}");
    // Both probes report implemented as false, and reason is 'available' exactly when available is
    // true.
    assertFalse(aware.getBoolean("implemented") || direct.getBoolean("implemented"));
    assertEquals(aware.getBoolean("available"), "available".equals(aware.getString("reason")));
    JSONObject all = resolved("getTransportCapabilities", "{}");
    assertEquals("android", all.getString("platform"));
    assertEquals(35, all.getInt("apiLevel"));
    assertTrue(all.getBoolean("webrtc"));
    // getTransportCapabilities nests the same objects that the two single probes return.
    assertEquals(aware.toString(), all.getJSONObject("wifiAware").toString());
    assertEquals(direct.toString(), all.getJSONObject("wifiDirect").toString());
  }

  @Test
  public void probesStopAtTheFirstMissingPiece() {
    // Wi-Fi Aware hardware is absent; Wi-Fi Direct hardware is present, but Wi-Fi is switched off.
    shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi.aware", false);
    shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi.direct", true);
    app.getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(false);
    WifiAwareTransportProbe aware = new WifiAwareTransportProbe(app);
    // Before describe is called, reason() gives 'unknown'; describe reports noHardware, the first
    // check that fails.
    assertEquals("unknown", aware.reason());
    assertEquals("{\"available\":false,\"reason\":\"noHardware\",\"implemented\":false}", aware.describe().toString());
    // With the hardware present, the Wi-Fi switch is the check that fails.
    assertEquals("wifiOff", new WifiDirectTransportProbe(app).describe().optString("reason"));
  }

  @Test
  public void voiceSettingsOpenTheAppDetailsPage() throws Exception {
    assertEquals("{}", resolved("openVoiceSettings", "{}").toString());
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    // The details page is opened for this package through a package: URI; once activity checks are
    // on, the same call is rejected.
    assertEquals("package:ir.garsalor.app", intent.getDataString());
    shadowOf(app).checkActivities(true);
    assertEquals("null: SETTINGS_UNAVAILABLE", rejected("openVoiceSettings", "{}"));
  }

  @Test
  public void focusChangesReachThePage() throws Exception {
    startWithMicrophone("Math");
    // The focus listener the session registered when it started; calling it plays the system's
    // part.
    AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    // A full loss gives a pause recommendation followed by a callInterruption event with reason
    // otherApp; a transient loss that allows ducking is reported as duck with pause and no
    // interruption event; regaining focus gives resume followed by a callInterruption event with
    // reason resumed.
    assertEquals(Arrays.asList(
        "Voice audioFocusChanged {\"state\":\"loss\",\"recommendation\":\"pause\"}",
        "Voice callInterruption {\"active\":false,\"reason\":\"otherApp\"}",
        "Voice audioFocusChanged {\"state\":\"duck\",\"recommendation\":\"pause\"}",
        "Voice audioFocusChanged {\"state\":\"gain\",\"recommendation\":\"resume\"}",
        "Voice callInterruption {\"active\":false,\"reason\":\"resumed\"}"), events);
  }

  @Test
  public void refusedFocusStartsNothing() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // When focus is refused the call is rejected, no service is queued and the audio mode stays
    // normal.
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    assertEquals("AUDIO_FOCUS_DENIED: audio focus was refused", rejected("startSession", "{}"));
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }

  @Test
  public void routeChoosesTheCommunicationDevice() {
    AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
    VoiceAudioSession session = VoiceAudioSession.getInstance(app);
    // Available devices, in this order: earpiece, speaker, wired headset.
    shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker, headset));
    session.setSpeakerphone(true);
    // Speakerphone on picks the built-in speaker.
    assertEquals(speaker, audio.getCommunicationDevice());
    session.setSpeakerphone(false);
    // Speakerphone off picks the wired headset over the earpiece.
    assertEquals(headset, audio.getCommunicationDevice());
    shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));
    session.setSpeakerphone(false);
    // Without a headset, speakerphone off falls back to the earpiece.
    assertEquals(earpiece, audio.getCommunicationDevice());
    shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece));
    session.setSpeakerphone(true);
    // With no speaker available, speakerphone on keeps the earpiece.
    assertEquals(earpiece, audio.getCommunicationDevice());
  }

  /**
   * Builds a device with only its type set; every other field keeps the builder's default.
   */
  private static AudioDeviceInfo device(int type) {
    return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
  }

  @Test
  public void serviceStopEndsAnActiveSessionOnce() throws Exception {
    startWithMicrophone("Math");
    // A second service instance, built without an intent, receives the stop; the session still
    // ends only once.
    ServiceController<VoiceSessionService> service =
        Robolectric.buildService(VoiceSessionService.class).create().startCommand(0, 1);
    service.withIntent(new Intent(VoiceSessionService.ACTION_STOP)).startCommand(0, 2);
    service.destroy();
    // The stop followed by destroy produces a single sessionEnded event, not one for each.
    assertEquals(Arrays.asList("Voice sessionEnded {\"reason\":\"serviceStopped\"}"), events);
    assertFalse(VoiceAudioSession.getInstance(app).isActive());
    // The service also leaves the foreground state.
    assertTrue(shadowOf(service.get()).isForegroundStopped());
  }

  @Test
  public void refusedForegroundStopsTheService() {
    ServiceController<VoiceSessionService> service = Robolectric.buildService(VoiceSessionService.class).create();
    // startForeground is made to throw; the service then has to clear its running flag and stop
    // itself.
    shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("refused"));
    service.startCommand(0, 1);
    assertFalse(VoiceSessionService.isRunning());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void deferredStepsReachTheSession() {
    VoiceAudioSession session = VoiceAudioSession.getInstance(app);
    // Each task runs inline on this thread, so its effect on the session is visible to the very
    // next assertion.
    new SessionFlagTask(session, true, 2).run();
    assertTrue(audio.isMicrophoneMute());
    new SessionFlagTask(session, true, 1).run();
    assertFalse(audio.isMicrophoneMute());
    new SessionFlagTask(session, true, 0).run();
    assertEquals("speaker", session.getAudioState().optString("route"));
    new SessionTask(session, 0).run();
    assertEquals("earpiece", session.getAudioState().optString("route"));
  }
}
