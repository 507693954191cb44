/*
 * Renders the home-screen widget from the stored snapshot and keeps one self-scheduled alarm set
 * for the next moment the shown state changes. System callbacks (update, restore, enable) and the
 * time, date, boot and package broadcasts in onReceive all lead to render and scheduleNext, mostly
 * through updateAll. refreshIntent rebuilds the same PendingIntent each time, so a new schedule
 * replaces the pending alarm and onDisabled can cancel it.
 */
package ir.garsalor.app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.TimeZone;

/**
 * The widget provider. It also keeps its own alarm: the next instant the
 * displayed state changes is scheduled, and this receiver re-renders when
 * the alarm arrives.
 */
public class GarsalorWidgetProvider extends AppWidgetProvider {

    /** Our own refresh signal, sent to this component explicitly. */
    static final String ACTION_REFRESH = "ir.garsalor.app.widget.REFRESH";

    /**
     * The request code, the explicit component and the action together identify the single refresh
     * PendingIntent. Scheduling and cancelling must build it identically, or the cancel would not
     * match the alarm.
     */
    private static final int REFRESH_REQUEST_CODE = 1;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            render(context, manager, id);
        }
        scheduleNext(context);
        // Tells the app page a widget exists; this does nothing while the bridge is not loaded.
        WidgetPlugin.announcePlacement();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int id, Bundle opts) {
        // Re-render for the new size.
        render(context, manager, id);
    }

    /** Widgets were restored under new ids. */
    @Override
    public void onRestored(Context context, int[] oldIds, int[] newIds) {
        super.onRestored(context, oldIds, newIds);
        // Ids changed on restore, so every currently placed id is re-rendered rather than mapping
        // old ids to new ones.
        updateAll(context);
        WidgetPlugin.announcePlacement();
    }

    @Override
    public void onEnabled(Context context) {
        // The first widget has just been added: put the alarm on the clock.
        scheduleNext(context);
        WidgetPlugin.announcePlacement();
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Runs once the last widget is removed; it matches the armed alarm because refreshIntent
        // builds the same intent.
        if (am != null) am.cancel(refreshIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the standard widget broadcasts to onUpdate, onEnabled and the
        // other callbacks, so this call must stay first.
        super.onReceive(context, intent);
        String action = intent == null ? null : intent.getAction();
        // ACTION_REFRESH is the alarm firing. The others shift the clock or the day, or follow a
        // reboot or reinstall, and each calls for a redraw and a fresh alarm.
        if (ACTION_REFRESH.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            updateAll(context);
        }
    }

    // ── internals ────────────────────────────

    /** Re-render every widget and re-arm the alarm if any widget is placed. */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(
                new ComponentName(context, GarsalorWidgetProvider.class));
        for (int id : ids) render(context, manager, id);
        // With no widget placed, re-arming would only keep the alarm firing for nothing.
        if (ids.length > 0) scheduleNext(context);
    }

    private static void render(Context context, AppWidgetManager manager, int widgetId) {
        long now = System.currentTimeMillis();

        // A corrupt stored snapshot falls back to the empty state.
        WidgetModel model;
        try {
            // An exception from loading or computing drops to the null-snapshot model rather than
            // leaving the widget unrendered.
            model = WidgetState.compute(WidgetStore.load(context), now, TimeZone.getDefault());
        } catch (RuntimeException e) {
            model = WidgetState.compute(null, now, TimeZone.getDefault());
        }

        RemoteViews views;
        if (WidgetRenderer.responsiveSupported()) {
            views = WidgetRenderer.buildResponsive(context, model, now);
        } else {
            // Without responsive layouts, the layout is chosen from the minimum size in dp.
            // Missing options give 0 for both sizes.
            Bundle opts = manager.getAppWidgetOptions(widgetId);
            int widthDp = opts == null ? 0 : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int heightDp = opts == null ? 0 : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            views = WidgetRenderer.build(context, model,
                    WidgetRenderer.sizeFor(widthDp, heightDp),
                    WidgetRenderer.fitsButton(heightDp), now);
        }
        manager.updateAppWidget(widgetId, views);
    }

    private static void scheduleNext(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // The next change time uses the same snapshot as render does, or null if loading fails.
        long next = WidgetState.nextChange(System.currentTimeMillis(), TimeZone.getDefault(),
                safeLoad(context));
        // RTC uses wall-clock time and does not wake a sleeping device. Allow-while-idle lets the
        // alarm fire in Doze, though the system may delay it.
        am.setAndAllowWhileIdle(AlarmManager.RTC, next, refreshIntent(context));
    }

    private static WidgetSnapshot safeLoad(Context context) {
        try {
            return WidgetStore.load(context);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static PendingIntent refreshIntent(Context context) {
        Intent intent = new Intent(context, GarsalorWidgetProvider.class).setAction(ACTION_REFRESH);
        // FLAG_UPDATE_CURRENT keeps one matching PendingIntent, and recent Android versions
        // require a mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, REFRESH_REQUEST_CODE, intent, flags);
    }
}
