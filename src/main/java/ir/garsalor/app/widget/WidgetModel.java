package ir.garsalor.app.widget;

/**
 * The fully-resolved answer to "what should the widget show right now?".
 */
final class WidgetModel {

    /** Which screen to render. */
    public enum Kind {
        LOGGED_OUT,
        NEW_USER,
        IDLE,
        TIMER,
        PAUSED,
        BREAK,
        PROGRESS,
        GOAL_DONE,
        MILESTONE,
        LAST_CHANCE
    }

    /** The backdrop art. */
    public enum Backdrop {
        BRAND,
        ENCOURAGE,
        FOCUS,
        PAUSED,
        BREAK,
        HAPPY,
        CELEBRATE,
        WARM,
        STALE
    }

    /** The mascot's expression, separate from the backdrop. */
    public enum Mood {
        HAPPY,
        NORMAL,
        WORRIED,
        ENCOURAGE,
        PROUD
    }

    /** The state of one day in the streak strip. */
    public enum Cell {
        DONE,
        TODAY_DONE,
        TODAY_OPEN,
        MISSED,
        FUTURE
    }

    /** Where one tap leads. */
    public enum Target {
        HOME,    // open the app
        FOCUS,   // focus screen
        LIVE     // the live session itself
    }

    public enum Clock {
        NONE,
        COUNT_UP,     // started at clockAnchor
        COUNT_DOWN,   // ends at clockAnchor
        FROZEN        // fixed text in frozenText
    }

    /**
     * The fields are mutable and package-private. Apart from the defaults below, they start as
     * null, false or zero until filled in.
     */
    Kind kind;
    Backdrop backdrop;
    Mood mood;
    boolean bigLogo;

    String shortTitle;
    String title;

    /**
     * With NONE, clockAnchor, clockLabel and frozenText are not meaningful.
     */
    Clock clock = Clock.NONE;
    long clockAnchor;
    String clockLabel;
    String frozenText;

    boolean showStreak;
    int streak;
    boolean flameLit;
    boolean flameGlows;

    String subtitle;
    String description;
    boolean showProgress;
    String progressText;
    int progressPercent;

    String staleNote;

    /**
     * Without an explicit choice, the button opens focus and the card opens the app.
     */
    Target buttonTarget = Target.FOCUS;
    Target cardTarget = Target.HOME;
    String buttonText;

    /**
     * Holds one Cell per day of the streak strip.
     */
    Cell[] week;
    String[] pages;
    String[] barLetters;
    int[] bars;

    String weekTotalText;
}
