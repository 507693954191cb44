/*
 * Reports the default network to a sink as a JS payload. getState reads the active network's
 * capabilities on demand, while start registers a default-network callback that emits on each
 * change until stop removes it. describe turns capabilities into the payload and quality grades it
 * from validation and link bandwidth.
 */
package ir.garsalor.app.voice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;

/**
 * Watches the default {@link Network} via {@link ConnectivityManager} and
 * emits its transport, metering, validation and estimated quality whenever
 * it changes.
 *
 * <p>{@link #start()}/{@link #stop()} only register or unregister the
 * callback; there is no polling.</p>
 */
public final class VoiceNetworkMonitor {
    private static final String TAG = "VoiceNetworkMonitor";

    private final Context appContext;
    /**
     * May be null when the service is unavailable; getState, start and stop check for that.
     */
    private final ConnectivityManager connectivity;
    private final VoiceEvents.Sink sink;
    /**
     * Non-null exactly while a callback is registered; start and stop use it as their guard.
     */
    private ConnectivityManager.NetworkCallback callback;

    public VoiceNetworkMonitor(Context context, VoiceEvents.Sink sink) {
        appContext = context.getApplicationContext();
        connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.sink = sink;
    }

    /**
     * No active network and any query failure both yield the disconnected payload.
     */
    public JSObject getState() {
        if (connectivity == null) return describe(null);
        try {
            Network active = connectivity.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : connectivity.getNetworkCapabilities(active);
            return describe(caps);
        } catch (Exception ex) {
            Log.w(TAG, "network state unavailable", ex);
            return describe(null);
        }
    }

    public void start() {
        if (connectivity == null) return;
        // A second start is a no-op while registered.
        if (callback != null) return;

        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // onAvailable and onLost carry no capabilities, so the active network is queried
                // again; after a loss this reports the new default or the disconnected payload.
                emit();
            }

            @Override
            public void onLost(Network network) {
                emit();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Uses the capabilities delivered with the callback rather than querying again.
                emit(describe(capabilities));
            }
        };

        try {
            connectivity.registerDefaultNetworkCallback(callback);
        } catch (Exception ex) {
            Log.w(TAG, "network callback registration failed", ex);
            // Reset so a later start can try to register again.
            callback = null;
        }
    }

    public void stop() {
        if (connectivity == null || callback == null) return;
        try {
            connectivity.unregisterNetworkCallback(callback);
        } catch (Exception ex) {
            Log.w(TAG, "network callback unregister failed", ex);
        }
        // Cleared even when unregistering threw, so start can register afresh.
        callback = null;
    }

    private void emit() {
        emit(getState());
    }

    private void emit(JSObject data) {
        if (sink != null) sink.emit(VoiceEvents.NETWORK_CHANGED, data);
    }

    /**
     * The disconnected payload has no temporarilyNotMetered key.
     */
    private JSObject describe(NetworkCapabilities caps) {
        JSObject data = new JSObject();
        if (caps == null) {
            data.put("connected", false);
            data.put("transport", "none");
            data.put("metered", false);
            data.put("quality", "unknown");
            data.put("downstreamKbps", 0);
            data.put("upstreamKbps", 0);
            data.put("validated", false);
            return data;
        }

        // Checked in order wifi, cellular, ethernet, vpn; a network reporting both wifi and vpn
        // transports is reported as wifi.
        String transport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? "cellular"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ? "ethernet"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ? "vpn"
                : "other";

        boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        boolean notMetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Both stay 0 if the bandwidth getters throw, which quality treats as unknown.
        int downstream = 0;
        int upstream = 0;
        try {
            downstream = caps.getLinkDownstreamBandwidthKbps();
            upstream = caps.getLinkUpstreamBandwidthKbps();
        } catch (Exception ignored) {
        }

        data.put("connected", true);
        data.put("transport", transport);
        // The link counts as metered unless it reports NOT_METERED.
        data.put("metered", !notMetered);
        data.put("validated", validated);
        data.put("downstreamKbps", downstream);
        data.put("upstreamKbps", upstream);
        data.put("quality", quality(downstream, upstream, validated));

        // This key is added only on API 30+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            data.put("temporarilyNotMetered", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED));
        }

        return data;
    }

    /**
     * An unvalidated network is poor at any speed. Example: down 5000, up 0 gives worst 5000,
     * good; down 3000, up 800 gives fair; down 400 gives poor; both 0 gives unknown.
     */
    private static String quality(int downstreamKbps, int upstreamKbps, boolean validated) {
        if (!validated) return "poor";
        if (downstreamKbps <= 0 && upstreamKbps <= 0) return "unknown";
        // Unknown (non-positive) directions are ignored; the slower known one decides.
        int worst = Math.min(downstreamKbps <= 0 ? Integer.MAX_VALUE : downstreamKbps,
                upstreamKbps <= 0 ? Integer.MAX_VALUE : upstreamKbps);
        if (worst >= 2000) return "good";
        if (worst >= 500) return "fair";
        return "poor";
    }

}
