/*
 * Registers a Capacitor plugin named StoreRating whose JS-facing methods all answer without
 * touching any store. isDebugBuild and isStoreInstalled always resolve false, and both
 * page-opening methods pass through open, which rejects with UNSUPPORTED. The private helpers
 * isInstalled and start hold the package-manager probe and the intent launch, each turning its
 * expected failure into a false result.
 */
package ir.garsalor.app.rating;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * No-op variant of the store rating plugin: every store action is reported
 * as unsupported.
 */
@CapacitorPlugin(name = "StoreRating")
public class StoreRatingPlugin extends Plugin {

    private static final String BAZAAR = "cafebazaar";
    private static final String MYKET = "myket";

    private static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";
    private static final String MYKET_PACKAGE = "ir.mservices.market";

    private static final String BAZAAR_WEB = "https://cafebazaar.ir/app/";
    private static final String MYKET_WEB = "https://myket.ir/app/";

    /**
     * Resolves debug=false without inspecting the build.
     */
    @PluginMethod
    public void isDebugBuild(PluginCall call) {
        final JSObject result = new JSObject();
        result.put("debug", false);
        call.resolve(result);
    }

    /**
     * Resolves installed=false without asking the package manager.
     */
    @PluginMethod
    public void isStoreInstalled(PluginCall call) {
        final JSObject result = new JSObject();
        result.put("installed", false);
        call.resolve(result);
    }

    @PluginMethod
    public void openAppPage(PluginCall call) {
        open(call, false);
    }

    @PluginMethod
    public void openReviewPage(PluginCall call) {
        open(call, true);
    }

    /**
     * The review flag selects nothing here; both callers get the same rejection with code
     * UNSUPPORTED, no message and no exception.
     */
    private void open(PluginCall call, boolean review) {
        // No-op: tell the caller this build doesn't support the action.
        call.reject("UNSUPPORTED", (String) null, (Exception) null);
    }

    /**
     * Uses the PackageInfoFlags overload on API 33+ and the int overload below it; only
     * NameNotFoundException maps to false, while any other exception reaches the caller.
     */
    @SuppressWarnings("unused")
    private boolean isInstalled(String pkg) {
        PackageManager pm = this.getContext().getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
            } else {
                pm.getPackageInfo(pkg, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK before launching, and reports false rather than throwing when no
     * activity handles the intent or the launch is refused.
     */
    @SuppressWarnings("unused")
    private boolean start(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ex) {
            return false;
        }
    }
}
