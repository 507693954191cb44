package ir.garsalor.app.widget;

/** The widget's shared limits. */
final class WidgetRules {
    private WidgetRules() {
    }

    /** One day. */
    static final long STALE_AFTER_MS = 24L * 60 * 60 * 1000;

    /** Minimum height for the button. */
    static final int BUTTON_MIN_HEIGHT_DP = 105;
    /** Minimum height for the large layout. */
    static final int LARGE_MIN_HEIGHT_DP = 200;
    /** Minimum width for the medium and large layouts. */
    static final int WIDE_MIN_WIDTH_DP = 240;
    /**
     * Six seconds between flipper pages.
     */
    static final int FLIP_INTERVAL_MS = 6_000;
    /**
     * 36 500 days, about one hundred years.
     */
    static final int MAX_STREAK = 36_500;
    /**
     * The number of minutes in a day.
     */
    static final int MAX_MINUTES = 1_440;
    /** Twelve hours and one minute. */
    static final int MAX_TIMER_SECONDS = (12 * 60 + 1) * 60;
    /**
     * 43 200 000 ms.
     */
    static final long TIMER_MAX_MS = 12L * 60 * 60 * 1000;
    static final int WEEK_DAYS = 7;
    /** Lets a writer fractionally early cross a phase boundary without being rejected. */
    static final long PHASE_END_GRACE_MS = 3_000L;
    /** Streak days that count as milestones. */
    static final int[] MILESTONES = {7, 30, 100};
    static final int LAST_CHANCE_HOUR = 20;
}
