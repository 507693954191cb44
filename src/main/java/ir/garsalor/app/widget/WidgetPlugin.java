package ir.garsalor.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.TimeZone;

import org.json.JSONException;

/**
 * The bridge the app pushes widget data through.
 */
@CapacitorPlugin(name = "GarsalorWidget")
public class WidgetPlugin extends Plugin {

    /** Fired when a widget is placed or restored. Carries no payload. */
    static final String EVENT_PLACED = "widgetPlaced";

    /** The live bridge, if the page has loaded. */
    private static WidgetPlugin active;

    @Override
    public void load() {
        // The most recently loaded instance receives placement events.
        active = this;
    }

    @Override
    public void handleOnDestroy() {
        // Only clear the field if it still points to this instance. Otherwise a newer bridge that
        // loaded first would be dropped.
        if (active == this) active = null;
    }

    /**
     * Announce a placement. A no-op until the bridge exists.
     */
    public static void announcePlacement() {
        // Read into a local so the null check and the call see the same instance.
        WidgetPlugin plugin = active;
        if (plugin != null) plugin.notifyListeners(EVENT_PLACED, new JSObject());
    }

    /**
     * Reports how many widgets are placed, whether pinning is supported and
     * whether the stored snapshot belongs to a logged-in user.
     */
    @PluginMethod
    public void status(PluginCall call) {
        Context context = getContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int placed = manager.getAppWidgetIds(
                new ComponentName(context, GarsalorWidgetProvider.class)).length;
        // The SDK check comes first because the pin-support query exists only from Android 8 (API
        // 26).
        boolean pinSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.isRequestPinAppWidgetSupported();

        // Unlike the provider, a load failure here is not caught.
        WidgetSnapshot saved = WidgetStore.load(context);
        boolean hasData = saved != null && saved.loggedIn;

        JSObject response = new JSObject();
        response.put("placed", placed);
        response.put("pinSupported", pinSupported);
        response.put("hasData", hasData);
        call.resolve(response);
    }

    /**
     * Ask the launcher to pin the widget (Android 8+). Resolves with whether
     * the request was made.
     */
    @PluginMethod
    public void requestPin(PluginCall call) {
        Context context = getContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        boolean requested = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.isRequestPinAppWidgetSupported()) {
            requested = manager.requestPinAppWidget(
                    new ComponentName(context, GarsalorWidgetProvider.class), null, null);
        }
        JSObject response = new JSObject();
        response.put("requested", requested);
        call.resolve(response);
    }

    /**
     * Save the snapshot and redraw. The numeric fields are required and a
     * missing one rejects the call; the flags, week and timer are optional.
     */
    @PluginMethod
    public void update(PluginCall call) {
        try {
            long now = System.currentTimeMillis();
            WidgetSnapshot.Builder builder = new WidgetSnapshot.Builder();
            // Each require throws IllegalArgumentException when the value is absent. The catch
            // below turns that, and any invalid week, into the INVALID_SNAPSHOT response. Nothing
            // is saved in that case.
            builder.version = require(call.getInt("version"), "version");
            builder.streak = require(call.getInt("streak"), "streak");
            builder.todayMinutes = require(call.getInt("todayMinutes"), "todayMinutes");
            builder.goalMinutes = require(call.getInt("goalMinutes"), "goalMinutes");
            builder.dayKey = require(call.getInt("dayKey"), "dayKey");
            builder.updatedAt = require(call.getLong("updatedAt"), "updatedAt");
            // Flags arrive as integers, where any nonzero value is true. When absent, hasActivity
            // defaults to false and complete defaults to true.
            builder.hasActivity = flag(call.getInt("hasActivity"), false);
            builder.complete = flag(call.getInt("complete"), true);
            builder.week = week(call.getArray("week"));
            readTimer(call, builder, now);
            // Save before redrawing, because updateAll reads the snapshot back from the store.
            WidgetStore.save(getContext(), builder.build(now));
            GarsalorWidgetProvider.updateAll(getContext());
            call.resolve();
        } catch (IllegalArgumentException e) {
            call.reject("INVALID_SNAPSHOT", e.getMessage(), null);
        }
    }

    /**
     * Update only the live-session timer, keeping the rest of the stored
     * snapshot. All timer fields are required.
     */
    @PluginMethod
    public void timer(PluginCall call) {
        try {
            long now = System.currentTimeMillis();
            // Unlike update, every timer field is required here, so no defaults apply.
            int mode = require(call.getInt("timerMode"), "timerMode");
            int phase = require(call.getInt("timerPhase"), "timerPhase");
            long startedAt = require(call.getLong("timerStartedAt"), "timerStartedAt");
            int frozen = require(call.getInt("timerFrozenSeconds"), "timerFrozenSeconds");
            long endsAt = require(call.getLong("timerEndsAt"), "timerEndsAt");
            long updatedAt = require(call.getLong("timerUpdatedAt"), "timerUpdatedAt");

            Context context = getContext();
            WidgetSnapshot saved = WidgetStore.load(context);
            // Without a logged-in snapshot, the timer goes onto an empty base.
            if (saved == null || !saved.loggedIn) {
                // A missing or logged-out snapshot is replaced, so a timer never attaches to
                // logged-out data.
                saved = baseWithoutNumbers(now);
            }
            // Save before redrawing so the widgets render the new timer.
            WidgetStore.save(context, saved.withTimer(
                    mode, phase, startedAt, frozen, endsAt, updatedAt, now));
            GarsalorWidgetProvider.updateAll(context);
            call.resolve();
        } catch (IllegalArgumentException e) {
            call.reject("INVALID_SNAPSHOT", e.getMessage(), null);
        }
    }

    /**
     * An incomplete snapshot for today with no numbers from the app behind it.
     */
    private static WidgetSnapshot baseWithoutNumbers(long now) {
        WidgetSnapshot.Builder b = new WidgetSnapshot.Builder();
        b.complete = false;
        // The day key comes from the device's current timezone.
        b.dayKey = WidgetState.dayKeyOf(now, TimeZone.getDefault());
        b.updatedAt = now;
        return b.build(now);
    }

    private static long require(Long value, String name) {
        if (value == null) throw new IllegalArgumentException(name);
        return value;
    }

    private static int require(Integer value, String name) {
        if (value == null) throw new IllegalArgumentException(name);
        return value;
    }

    private static boolean flag(Integer value, boolean fallback) {
        // Example: 0 gives false, and 1 or -1 gives true. A null value gives the fallback.
        return value == null ? fallback : value != 0;
    }

    /**
     * Reads the optional timer fields. Without a mode the timer is idle;
     * otherwise each missing field falls back to a default.
     */
    private static void readTimer(PluginCall call, WidgetSnapshot.Builder b, long now) {
        Integer mode = call.getInt("timerMode");
        // Without a mode, the other timer fields are ignored even if they are sent.
        if (mode == null) {
            b.timerMode = WidgetSnapshot.TIMER_NONE;
            b.timerStartedAt = 0;
            b.timerPhase = WidgetSnapshot.PHASE_NONE;
            return;
        }
        b.timerMode = mode;
        Integer phase = call.getInt("timerPhase");
        // A missing phase defaults to none when there is no timer, and to running otherwise.
        b.timerPhase = phase != null ? phase : (mode == WidgetSnapshot.TIMER_NONE
                ? WidgetSnapshot.PHASE_NONE : WidgetSnapshot.PHASE_RUNNING);
        Long startedAt = call.getLong("timerStartedAt");
        b.timerStartedAt = startedAt != null ? startedAt : 0;
        Integer frozen = call.getInt("timerFrozenSeconds");
        b.timerFrozenSeconds = frozen != null ? frozen : 0;
        Long endsAt = call.getLong("timerEndsAt");
        b.timerEndsAt = endsAt != null ? endsAt : 0;
        Long updatedAt = call.getLong("timerUpdatedAt");
        // A missing update time defaults to the moment of the call.
        b.timerUpdatedAt = updatedAt != null ? updatedAt : now;
    }

    /** Reads the week as ints; an absent or empty array gives null. */
    private static int[] week(JSArray array) {
        // Both an absent array and an empty one store null for the week.
        if (array == null || array.length() == 0) return null;
        try {
            int[] week = new int[array.length()];
            for (int i = 0; i < week.length; i++) week[i] = array.getInt(i);
            return week;
        } catch (JSONException e) {
            // A non-integer entry rejects the whole update, the same way a missing required field
            // does.
            throw new IllegalArgumentException("week");
        }
    }

    /** The user logged out: store a logged-out snapshot and redraw. */
    @PluginMethod
    public void clear(PluginCall call) {
        // This needs no input, so it always succeeds and overwrites any stored snapshot.
        WidgetStore.save(getContext(), WidgetSnapshot.loggedOut(System.currentTimeMillis()));
        GarsalorWidgetProvider.updateAll(getContext());
        call.resolve();
    }
}
