package ir.garsalor.app.voice;

import com.getcapacitor.JSObject;

/**
 * A transport that could carry a voice session without the internet.
 * Each implementation reports whether it is available and why.
 */
public interface LocalTransportProvider {

    /** Stable id of the transport. */
    String id();

    /**
     * Whether this transport is available given the current OS state.
     */
    boolean isAvailable();

    /**
     * Human-readable reason shown alongside the availability.
     */
    String reason();

    /**
     * Availability payload for the JS layer. Implementations may override it
     * to add fields.
     */
    default JSObject describe() {
        // If isAvailable() or reason() throws, the payload is available=false with reason
        // "probeFailed". A throwing reason() also overrides an earlier true.
        JSObject out = new JSObject();
        boolean ok;
        String reason = "probeFailed";
        try {
            ok = isAvailable();
            reason = reason();
        } catch (Throwable ignored) {
            ok = false;
        }
        out.put("available", ok);
        out.put("reason", reason);
        // Providers are reported as not implemented by default.
        out.put("implemented", false);
        return out;
    }
}
