/*
 * Drives the device audio for one voice session at a time through a single process-wide instance.
 * start snapshots the prior mode, speakerphone and mic-mute state, takes audio focus, switches to
 * communication mode, watches output devices and applies a route; stop undoes each step and
 * restores the snapshot. Routing uses the communication-device API on API 31+ and
 * speakerphone/Bluetooth SCO calls below it. Focus and device callbacks run on the main looper and
 * report to a replaceable sink. Public entry points lock on the instance, and the static run
 * helpers apply the same steps to a given session.
 */
package ir.garsalor.app.voice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;

public final class VoiceAudioSession {
    private static final String TAG = "VoiceAudioSession";
    /**
     * volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile VoiceAudioSession instance;

    /**
     * The application context lets the singleton outlive whatever context was passed in.
     */
    private final Context appContext;
    private final AudioManager audioManager;
    /**
     * Focus and device callbacks are delivered on the main thread through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private AudioDeviceCallback deviceCallback;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Holds the AudioFocusRequest on API 26+ so abandonFocus can release that same request; it
     * stays null on older releases.
     */
    private Object focusRequest;

    /**
     * Requested routing flag; it is recorded even when the system call that applies it fails.
     */
    private boolean speakerphone;
    private boolean muted;
    /**
     * True only between a successful start and the next stop; onDevicesChanged ignores events
     * while false.
     */
    private boolean active;

    /**
     * Guards the snapshot below so it is taken once per session and is not overwritten by the
     * session's own settings on a repeated start.
     */
    private boolean previousStateCaptured;
    private int previousMode = AudioManager.MODE_NORMAL;
    private boolean previousSpeakerphone;
    private boolean previousMicrophoneMute;

    private VoiceEvents.Sink sink;

    private VoiceAudioSession(Context context) {
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The first caller's context builds the instance; contexts passed later are ignored.
     */
    public static VoiceAudioSession getInstance(Context context) {
        if (instance == null) {
            synchronized (VoiceAudioSession.class) {
                if (instance == null) {
                    instance = new VoiceAudioSession(context);
                }
            }
        }
        return instance;
    }

    public synchronized void setSink(VoiceEvents.Sink newSink) {
        sink = newSink;
    }

    /**
     * Clears only when the caller still owns the sink, so a stale owner detaching cannot drop a
     * newer sink.
     */
    public synchronized void clearSink(VoiceEvents.Sink expected) {
        if (sink == expected) sink = null;
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * An active session only re-routes and returns true. Otherwise the snapshot is taken, focus is
     * requested, and only after focus is granted are mode, device callback, unmute and route
     * applied.
     */
    public synchronized boolean start(boolean speakerOn) {
        if (audioManager == null) return false;
        if (active) {
            setSpeakerphone(speakerOn);
            return true;
        }

        if (!previousStateCaptured) {
            previousMode = audioManager.getMode();
            previousSpeakerphone = audioManager.isSpeakerphoneOn();
            previousMicrophoneMute = audioManager.isMicrophoneMute();
            previousStateCaptured = true;
        }

        if (!requestFocus()) {
            // Without audio focus the session does not start; the caller
            // decides what to do next.
            Log.w(TAG, "audio focus refused; not starting session");
            // Resetting the flag makes the next start take a fresh snapshot, because nothing was
            // changed yet.
            previousStateCaptured = false;
            return false;
        }

        safely(() -> audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION));
        registerDeviceCallback();
        active = true;
        muted = false;
        safely(() -> audioManager.setMicrophoneMute(false));
        applyRoute(speakerOn);
        return true;
    }

    /**
     * Safe to call without a prior start or twice: with no callback and no snapshot the second
     * call only clears routing and the flags.
     */
    public synchronized void stop() {
        if (audioManager == null) return;
        unregisterDeviceCallback();
        abandonFocus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            safely(audioManager::clearCommunicationDevice);
        } else {
            safely(() -> {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            });
        }

        // Copied into finals so the lambdas can capture them.
        if (previousStateCaptured) {
            final int mode = previousMode;
            final boolean sp = previousSpeakerphone;
            final boolean silent = previousMicrophoneMute;
            safely(() -> audioManager.setMode(mode));
            safely(() -> audioManager.setSpeakerphoneOn(sp));
            safely(() -> audioManager.setMicrophoneMute(silent));
            previousStateCaptured = false;
        }
        active = false;
        speakerphone = false;
        muted = false;
    }

    /**
     * Does not check active; the system mic mute changes immediately.
     */
    public synchronized void setMute(boolean silent) {
        muted = silent;
        safely(() -> audioManager.setMicrophoneMute(silent));
    }

    public synchronized void setSpeakerphone(boolean on) {
        applyRoute(on);
    }

    /**
     * Reports the requested state plus what is plugged in now, not the route the system actually
     * chose.
     */
    public synchronized JSObject getAudioState() {
        JSObject data = new JSObject();
        data.put("active", active);
        data.put("muted", muted);
        data.put("speakerphone", speakerphone);
        data.put("route", currentRoute());
        data.put("bluetoothAvailable", hasOutputOfKind("bluetooth"));
        data.put("wiredAvailable", hasOutputOfKind("wired"));
        data.put("deviceName", currentDeviceName());
        return data;
    }

    /**
     * The flag is stored first so getAudioState reflects the request even if routing fails.
     */
    private void applyRoute(boolean speaker) {
        speakerphone = speaker;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyRouteApi31(speaker);
            return;
        }
        // Before API 31: speaker turns SCO off and speakerphone on; otherwise speakerphone goes
        // off and SCO starts only if a Bluetooth output exists, else SCO is stopped so output
        // falls back to the default device.
        safely(() -> {
            if (speaker) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(true);
                return;
            }
            audioManager.setSpeakerphoneOn(false);
            if (hasOutputOfKind("bluetooth")) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                return;
            }
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        });
    }

    /**
     * Picks the built-in speaker when asked for, else the first headset-like device, else
     * earpiece, else speaker. Example: speaker=false with devices [earpiece, Bluetooth SCO, wired]
     * picks Bluetooth SCO; speaker=true with no speaker device picks the earpiece.
     */
    private void applyRouteApi31(boolean speaker) {
        safely(() -> {
            AudioDeviceInfo speakerDevice = null;
            AudioDeviceInfo headset = null;
            AudioDeviceInfo earpiece = null;

            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    earpiece = device;
                } else if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    speakerDevice = device;
                } else if ((type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET)
                        && headset == null) {
                    // The first headset-like device wins.
                    headset = device;
                }
            }

            AudioDeviceInfo target = null;
            if (speaker) {
                target = speakerDevice;
            }
            if (target == null && !speaker) {
                target = headset;
            }
            if (target == null) {
                target = earpiece != null ? earpiece : speakerDevice;
            }
            if (target != null) {
                audioManager.setCommunicationDevice(target);
            }
        });
    }

    /**
     * Priority is speaker flag, then Bluetooth present, then wired present, then earpiece; with
     * both a wired headset and an A2DP output present the answer is bluetooth.
     */
    private String currentRoute() {
        if (speakerphone) return "speaker";
        if (hasOutputOfKind("bluetooth")) return "bluetooth";
        if (hasOutputOfKind("wired")) return "wired";
        return "earpiece";
    }

    /**
     * On API 31+ without BLUETOOTH_CONNECT no name is read; otherwise the first Bluetooth or wired
     * output with a non-null product name wins.
     */
    private String currentDeviceName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothConnect()) {
            return null;
        }
        try {
            AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : outputs) {
                String kind = kindOf(device.getType());
                if ("bluetooth".equals(kind) || "wired".equals(kind)) {
                    CharSequence name = device.getProductName();
                    if (name != null) return name.toString();
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    private boolean hasBluetoothConnect() {
        return appContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any failure while listing devices counts as no device of that kind.
     */
    private boolean hasOutputOfKind(String kind) {
        try {
            AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : outputs) {
                if (kind.equals(kindOf(device.getType()))) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Types not listed here, BLE headsets included, map to "unknown".
     */
    private static String kindOf(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "bluetooth";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "wired";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "earpiece";
            default:
                return "unknown";
        }
    }

    /**
     * A new listener replaces the previous one on each call. Delayed gain is off, so the result is
     * only granted or not; pausing when ducked makes the system deliver duck events to
     * onFocusChange instead of lowering volume itself.
     */
    private boolean requestFocus() {
        focusListener = this::onFocusChange;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener, main)
                    .build();
            focusRequest = request;
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        int granted = audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);
        return granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Example: LOSS_TRANSIENT while the mode is MODE_IN_CALL emits state lossTransient with
     * recommendation pause, then an interruption with active=true and reason telephony. A duck
     * with no telephony emits only the focus event.
     */
    private void onFocusChange(int focusChange) {
        String state = "unknown";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                state = "gain"; break;
            case AudioManager.AUDIOFOCUS_LOSS:
                state = "loss"; break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                state = "lossTransient"; break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                state = "duck"; break;
            default:
                state = "unknown"; break;
        }

        // Ringing, in-call and call-screening modes mean telephony holds the audio.
        boolean telephonyActive = false;
        try {
            int mode = audioManager.getMode();
            telephonyActive = (mode == AudioManager.MODE_IN_CALL
                    || mode == AudioManager.MODE_RINGTONE
                    || mode == AudioManager.MODE_CALL_SCREENING);
        } catch (Exception ignored) {
        }

        JSObject focus = new JSObject();
        focus.put("state", state);
        focus.put("recommendation", "gain".equals(state) ? "resume" : "pause");
        emit(VoiceEvents.AUDIO_FOCUS_CHANGED, focus);

        // Active telephony or a full loss is reported as an interruption;
        // regaining focus reports the session as resumed.
        if (telephonyActive || "loss".equals(state)) {
            JSObject interruption = new JSObject();
            interruption.put("active", telephonyActive);
            interruption.put("reason", telephonyActive ? "telephony" : "otherApp");
            emit(VoiceEvents.CALL_INTERRUPTION, interruption);
        } else if ("gain".equals(state)) {
            JSObject interruption = new JSObject();
            interruption.put("active", false);
            interruption.put("reason", "resumed");
            emit(VoiceEvents.CALL_INTERRUPTION, interruption);
        }
    }

    /**
     * The fields are cleared even when abandoning throws, so the next start builds a fresh
     * request.
     */
    private void abandonFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest instanceof AudioFocusRequest) {
                    audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
                }
            } else if (focusListener != null) {
                @SuppressWarnings("deprecation")
                int ignored = audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception ex) {
            Log.w(TAG, "abandonAudioFocus failed", ex);
        }
        focusRequest = null;
        focusListener = null;
    }

    /**
     * Returns early when already registered, so repeated starts add no second callback.
     */
    private void registerDeviceCallback() {
        if (deviceCallback != null) return;
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                onDevicesChanged(addedDevices, true);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                onDevicesChanged(removedDevices, false);
            }
        };
        safely(() -> audioManager.registerAudioDeviceCallback(deviceCallback, main));
    }

    private void unregisterDeviceCallback() {
        if (deviceCallback == null) return;
        safely(() -> audioManager.unregisterAudioDeviceCallback(deviceCallback));
        deviceCallback = null;
    }

    /**
     * The device name reported is the kind of the first sink with a known kind, else "unknown". A
     * connection forces a non-speaker route, while a removal re-applies the current speaker flag
     * to whatever devices remain.
     */
    private void onDevicesChanged(AudioDeviceInfo[] devices, boolean connected) {
        if (!isActive()) return;
        String deviceName = "unknown";
        if (devices != null) {
            for (AudioDeviceInfo device : devices) {
                if (!device.isSink()) continue;
                String kind = kindOf(device.getType());
                if (!"unknown".equals(kind)) {
                    deviceName = kind;
                    break;
                }
            }
        }
        synchronized (this) {
            // A newly connected device takes the route away from the speaker.
            applyRoute(connected ? false : speakerphone);
        }
        // The state is read and the event emitted after the route is re-applied, so the payload
        // shows the new flag.
        JSObject data = getAudioState();
        data.put("change", connected ? "connected" : "disconnected");
        data.put("device", deviceName);
        emit(VoiceEvents.AUDIO_ROUTE_CHANGED, data);
    }

    /**
     * Catches Exception only; each failed audio call is logged and the rest of the sequence goes
     * on.
     */
    private void safely(Runnable action) {
        try {
            action.run();
        } catch (Exception ex) {
            Log.w(TAG, "audio operation failed", ex);
        }
    }

    /** Emits an event through the current sink, if any. */
    public void emitToSink(String event, JSObject data) {
        emit(event, data);
    }

    /**
     * The sink is read under the lock but called outside it, so sink code runs without holding the
     * session monitor.
     */
    private void emit(String event, JSObject data) {
        VoiceEvents.Sink current;
        synchronized (this) {
            current = sink;
        }
        if (current != null) current.emit(event, data);
    }

    // Deferred steps, run by SessionTask and SessionFlagTask.

    static void runStop(VoiceAudioSession session) {
        session.stop();
    }

    /** Re-applies the current mute. */
    static void runSetMute(VoiceAudioSession session) {
        // setMute is also synchronized; the monitor is reentrant, so this pushes the stored flag
        // back to the system mic.
        synchronized (session) {
            session.setMute(session.muted);
        }
    }

    /** Re-applies the current route to the devices present now. */
    static void runRefreshRouteInventory(VoiceAudioSession session) {
        synchronized (session) {
            // Re-running applyRoute with the stored flag re-selects among the devices present now.
            session.applyRoute(session.speakerphone);
        }
    }

    /**
     * Both helpers delegate to runSetBluetoothScoRoute with the flag fixed to false or true.
     */
    static void runStopBluetoothScoThen(VoiceAudioSession session) {
        runSetBluetoothScoRoute(session, false);
    }

    static void runStartBluetoothScoThen(VoiceAudioSession session) {
        runSetBluetoothScoRoute(session, true);
    }

    static void runApplySpeakerRoute(VoiceAudioSession session, boolean on) {
        session.setSpeakerphone(on);
    }

    /** Unmutes only when the flag is set. */
    static void runManualUnmute(VoiceAudioSession session, boolean on) {
        // A false flag does nothing; it never mutes.
        if (on) session.setMute(false);
    }

    static void runApplyMute(VoiceAudioSession session, boolean on) {
        session.setMute(on);
    }

    /** Turns the Bluetooth SCO route on or off. */
    static void runSetBluetoothScoRoute(VoiceAudioSession session, boolean on) {
        // Runs under the session's error handling but not its lock, and changes only SCO state;
        // the stored speakerphone flag stays as it is.
        session.safely(() -> {
            if (on) {
                session.audioManager.startBluetoothSco();
            } else {
                session.audioManager.stopBluetoothSco();
            }
            session.audioManager.setBluetoothScoOn(on);
        });
    }

    /**
     * Same as setSpeakerphone, so the stored flag and the route change together.
     */
    static void runSetSpeakerphone(VoiceAudioSession session, boolean on) {
        session.setSpeakerphone(on);
    }
}
