/*
 * Persists a WidgetSnapshot as separate keys in a private SharedPreferences file and rebuilds it
 * on load. save writes the current VERSION with every field, and encodeWeek flattens the week
 * array to comma-separated text. load checks the stored version against the supported range, then
 * read takes either the version-1 factory path or the builder path. Unreadable or unsupported data
 * yields null instead of an exception.
 */
package ir.garsalor.app.widget;

import android.content.Context;
import android.content.SharedPreferences;

final class WidgetStore {
    /**
     * Name of the preference file; renaming it would leave previously saved widget state unread.
     */
    private static final String FILE = "garsalor_widget";

    private WidgetStore() {
    }

    public static WidgetSnapshot load(Context context) {
        SharedPreferences prefs = prefs(context);
        int version = prefs.getInt("version", 0);
        // A file that was never written reads version 0 and is rejected unless OLDEST_VERSION is 0
        // or less; a version newer than VERSION is also rejected.
        if (version < WidgetSnapshot.OLDEST_VERSION || version > WidgetSnapshot.VERSION) {
            return null;
        }
        try {
            return read(prefs, version);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static WidgetSnapshot read(SharedPreferences prefs, int version) {
        // The version-1 path reads only these eight keys and hands them to a dedicated factory;
        // any other accepted version goes through the builder below.
        if (version == 1) {
            return WidgetSnapshot.fromVersion1(
                    prefs.getBoolean("loggedIn", false),
                    prefs.getInt("streak", 0),
                    prefs.getInt("todayMinutes", 0),
                    prefs.getInt("goalMinutes", WidgetSnapshot.FALLBACK_GOAL_MINUTES),
                    prefs.getInt("dayKey", 0),
                    prefs.getInt("timerMode", 0),
                    prefs.getLong("timerStartedAt", 0L),
                    prefs.getLong("updatedAt", 0L));
        }
        WidgetSnapshot.Builder builder = new WidgetSnapshot.Builder();
        builder.loggedIn = prefs.getBoolean("loggedIn", false);
        builder.streak = prefs.getInt("streak", 0);
        builder.todayMinutes = prefs.getInt("todayMinutes", 0);
        builder.goalMinutes = prefs.getInt("goalMinutes", WidgetSnapshot.FALLBACK_GOAL_MINUTES);
        builder.dayKey = prefs.getInt("dayKey", 0);
        builder.hasActivity = prefs.getBoolean("hasActivity", false);
        // Unlike the other booleans, complete defaults to true when the key is absent.
        builder.complete = prefs.getBoolean("complete", true);
        // A missing or malformed week string leaves week null.
        builder.week = decodeWeek(prefs.getString("week", ""));
        builder.timerMode = prefs.getInt("timerMode", 0);
        builder.timerPhase = prefs.getInt("timerPhase", 0);
        builder.timerStartedAt = prefs.getLong("timerStartedAt", 0L);
        builder.timerFrozenSeconds = prefs.getInt("timerFrozenSeconds", 0);
        builder.timerEndsAt = prefs.getLong("timerEndsAt", 0L);
        builder.timerUpdatedAt = prefs.getLong("timerUpdatedAt", 0L);
        builder.updatedAt = prefs.getLong("updatedAt", 0L);
        return builder.restore();
    }

    public static void save(Context context, WidgetSnapshot snapshot) {
        // commit writes synchronously on the calling thread, and every key, including the version,
        // is rewritten on each save.
        prefs(context).edit()
                .putInt("version", WidgetSnapshot.VERSION)
                .putBoolean("loggedIn", snapshot.loggedIn)
                .putInt("streak", snapshot.streak)
                .putInt("todayMinutes", snapshot.todayMinutes)
                .putInt("goalMinutes", snapshot.goalMinutes)
                .putInt("dayKey", snapshot.dayKey)
                .putBoolean("hasActivity", snapshot.hasActivity)
                .putBoolean("complete", snapshot.complete)
                .putString("week", encodeWeek(snapshot.week))
                .putInt("timerMode", snapshot.timerMode)
                .putInt("timerPhase", snapshot.timerPhase)
                .putLong("timerStartedAt", snapshot.timerStartedAt)
                .putInt("timerFrozenSeconds", snapshot.timerFrozenSeconds)
                .putLong("timerEndsAt", snapshot.timerEndsAt)
                .putLong("timerUpdatedAt", snapshot.timerUpdatedAt)
                .putLong("updatedAt", snapshot.updatedAt)
                .commit();
    }

    /**
     * Returns null for null or empty text, for a part count other than WidgetRules.WEEK_DAYS, or
     * for any part that is not an integer after trimming. For example, if WEEK_DAYS were 3, "4,
     * 0,12" gives {4,0,12}, while "4,0," gives null because split drops the trailing empty part.
     */
    public static int[] decodeWeek(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != WidgetRules.WEEK_DAYS) {
            return null;
        }
        int[] result = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        return result;
    }

    /**
     * Reverses decodeWeek: {4,0,12} becomes "4,0,12", and null becomes the empty string, which
     * decodeWeek reads back as null. Length is not checked here, so an array of the wrong size is
     * saved but decodes to null.
     */
    public static String encodeWeek(int[] week) {
        if (week == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < week.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(week[i]);
        }
        return builder.toString();
    }
}
