package ir.garsalor.app.voice;

import com.getcapacitor.JSObject;

/**
 * Names of the events the voice native layer emits to the web runtime.
 */
public final class VoiceEvents {

    // Native -> JS event names.
    public static final String AUDIO_ROUTE_CHANGED  = "audioRouteChanged";
    /** Distinct from audioRouteChanged — fires on focus transitions (loss/gain). */
    public static final String AUDIO_FOCUS_CHANGED  = "audioFocusChanged";
    /**
     * Emitted by VoiceNetworkMonitor with its describe() payload.
     */
    public static final String NETWORK_CHANGED      = "networkChanged";
    /** Fired when telephony or a focus loss interrupts the session, and when it resumes. */
    public static final String CALL_INTERRUPTION    = "callInterruption";
    public static final String SESSION_ENDED        = "sessionEnded";

    private VoiceEvents() {}

    /**
     * Receives named events together with their payload.
     */
    public interface Sink {
        /**
         * This can be called on different threads. Audio focus and device events arrive on the
         * main looper, and network events on the thread ConnectivityManager uses for its
         * callbacks.
         */
        void emit(String event, JSObject data);
    }
}
