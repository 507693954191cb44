/*
 * Answers, through the LocalTransportProvider contract, whether Wi-Fi Direct can be used right
 * now. No API-level check is made; the first failing check among hardware feature, P2P service and
 * Wi-Fi radio decides the result. Each outcome is stored in reason, which reads "unknown" until
 * isAvailable has run once.
 */
package ir.garsalor.app.voice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * Reports whether Wi-Fi Direct is usable on this device, from local capability and
 * radio state only.
 */
public final class WifiDirectTransportProbe implements LocalTransportProvider {

  private static final String TAG = "WifiDirectProbe";

  private final Context appContext;
  /**
   * volatile so that the label written by isAvailable is visible to reason() on any thread.
   */
  private volatile String reason = "unknown";

  public WifiDirectTransportProbe(Context context) {
    this.appContext = context.getApplicationContext();
  }

  @Override
  public String id() {
    return "wifiDirect";
  }

  @Override
  public boolean isAvailable() {
    try {
      if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
        reason = "noHardware";
        return false;
      }
      // instanceof also rejects a null service, so both a missing service and an unexpected one
      // give serviceUnavailable.
      if (!(appContext.getSystemService(Context.WIFI_P2P_SERVICE) instanceof WifiP2pManager)) {
        reason = "serviceUnavailable";
        return false;
      }
      WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
      if (wifi == null || !wifi.isWifiEnabled()) {
        // Wi-Fi Direct needs the Wi-Fi radio on, whether or not a network is joined.
        reason = "wifiOff";
        return false;
      }
      reason = "available";
      return true;
    } catch (Throwable exception) {
      Log.w(TAG, "Wi-Fi Direct probe failed", exception);
      reason = "probeFailed";
      return false;
    }
  }

  @Override
  public String reason() {
    return reason;
  }
}
