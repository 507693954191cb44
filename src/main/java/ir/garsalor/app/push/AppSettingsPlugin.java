package ir.garsalor.app.push;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import com.google.firebase.FirebaseApp;

import java.util.List;

/**
 * Exposes a small subset of Android app settings for the Capacitor WebView.
 */
@CapacitorPlugin(name = "AppSettings")
public class AppSettingsPlugin extends Plugin {

    /**
     * Open the system page for this application's notifications.
     */
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        try {
            final Intent intent;
            // Android 8.0 (O) and later have a per-app notification page selected by the package
            // extra. Older releases fall back to the app details page, addressed by a package:
            // URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getContext().getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", this.getContext().getPackageName(), null));
            }
            // The flag lets startActivity run from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().startActivity(intent);
            call.resolve();
        } catch (final Exception exception) {
            // Any failure, including no activity handling the intent, rejects with
            // SETTINGS_UNAVAILABLE and passes the cause along.
            call.reject("SETTINGS_UNAVAILABLE", null, exception);
        }
    }

    /**
     * Report whether the push library currently holds any registered instance.
     * An empty list of instances means unavailable.
     */
    @PluginMethod
    public void pushAvailable(PluginCall call) {
        final JSObject result = new JSObject();
        boolean available = false;
        try {
            // The library copies its instances under its own lock. The count is read from that
            // copy after the lock is released.
            List<?> instances = FirebaseApp.getApps(this.getContext());
            available = instances.size() > 0;
        } catch (Throwable ignored) {
            // A failing provider reports unavailable instead of failing the call.
            available = false;
        }
        result.put("available", available);
        call.resolve(result);
    }
}
