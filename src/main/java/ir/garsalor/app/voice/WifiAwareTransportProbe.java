/*
 * Answers, through the LocalTransportProvider contract, whether Wi-Fi Aware can be used right now.
 * isAvailable checks API level, hardware feature, system service and radio state in that order and
 * stops at the first failure. Each outcome is recorded in reason, so reason() describes the most
 * recent isAvailable call and stays "unknown" until one has run.
 */
package ir.garsalor.app.voice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.aware.WifiAwareManager;
import android.os.Build;
import android.util.Log;

/**
 * Reports whether Wi-Fi Aware is usable on this device, from local hardware and
 * radio state only.
 */
public final class WifiAwareTransportProbe implements LocalTransportProvider {

  private static final String TAG = "WifiAwareProbe";

  private final Context appContext;
  /**
   * volatile so that a label written by isAvailable is visible to a reason() call on another
   * thread.
   */
  private volatile String reason = "unknown";

  public WifiAwareTransportProbe(Context context) {
    this.appContext = context.getApplicationContext();
  }

  @Override
  public String id() {
    return "wifiAware";
  }

  @Override
  public boolean isAvailable() {
    // The Wi-Fi Aware APIs begin at API 26, so older devices return before touching them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      reason = "apiTooOld";
      return false;
    }
    try {
      if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) {
        reason = "noHardware";
        return false;
      }
      WifiAwareManager manager = (WifiAwareManager) appContext.getSystemService(Context.WIFI_AWARE_SERVICE);
      if (manager == null) {
        reason = "serviceUnavailable";
        return false;
      }
      boolean available = manager.isAvailable();
      // A manager that is present but unavailable is recorded as wifiOff.
      reason = available ? "available" : "wifiOff";
      return available;
    } catch (Throwable exception) {
      Log.w(TAG, "Wi-Fi Aware probe failed", exception);
      reason = "probeFailed";
      return false;
    }
  }

  @Override
  public String reason() {
    return reason;
  }
}
