/*
 * Holds one fixed picture of the widget: login state, streak, daily and goal minutes, day key,
 * week minutes and a timer block. Creation goes through Builder, whose build checks every field
 * against a supplied time. fromVersion1 maps an older payload, and restore rebuilds stored data
 * without limiting stamps to the present. loggedOut constructs directly and skips build's checks,
 * and withTimer copies through toBuilder to swap the timer fields. The week array is cloned on
 * construction and in toBuilder, so a later change to the builder's array does not reach a built
 * snapshot.
 */
package ir.garsalor.app.widget;

/**
 * One immutable picture of the widget's state, validated by its Builder.
 * Construction holds neither Android nor clock state, so it can be tested as
 * plain values.
 */
final class WidgetSnapshot {
    /**
     * Only week is copied; the builder's version is checked in build but not stored.
     */
    private WidgetSnapshot(Builder builder) {
        this.loggedIn = builder.loggedIn;
        this.streak = builder.streak;
        this.todayMinutes = builder.todayMinutes;
        this.goalMinutes = builder.goalMinutes;
        this.dayKey = builder.dayKey;
        this.hasActivity = builder.hasActivity;
        this.complete = builder.complete;
        this.week = builder.week == null ? null : builder.week.clone();
        this.timerMode = builder.timerMode;
        this.timerPhase = builder.timerPhase;
        this.timerStartedAt = builder.timerStartedAt;
        this.timerFrozenSeconds = builder.timerFrozenSeconds;
        this.timerEndsAt = builder.timerEndsAt;
        this.timerUpdatedAt = builder.timerUpdatedAt;
        this.updatedAt = builder.updatedAt;
    }

    /** The oldest schema version accepted. */
    static final int OLDEST_VERSION = 1;
    /** The snapshot's own schema version. */
    static final int VERSION = 2;
    /**
     * 180 falls within the 1 to MAX_MINUTES range that checkNumbers enforces for goals.
     */
    static final int FALLBACK_GOAL_MINUTES = 180;

    /**
     * checkTimer accepts modes only as the range 0 to 2.
     */
    static final int TIMER_NONE = 0;
    static final int TIMER_FOCUS = 1;
    static final int TIMER_LIVE = 2;

    /**
     * checkTimer accepts phases only as the range 0 to 4, then limits which phase goes with which
     * mode.
     */
    static final int PHASE_NONE = 0;
    static final int PHASE_RUNNING = 1;
    static final int PHASE_PAUSED = 2;
    /** A break with a set end time. */
    static final int PHASE_BREAK = 3;
    /** A paused break. */
    static final int PHASE_BREAK_PAUSED = 4;

    /** Reads a version 1 payload. */
    public static WidgetSnapshot fromVersion1(
            boolean loggedIn,
            int streak,
            int todayMinutes,
            int goalMinutes,
            int dayKey,
            int timerMode,
            long timerStartedAt,
            long updatedAt) {
        // The older payload has no week, frozen seconds or end time. hasActivity is inferred:
        // streak 0 with 12 minutes gives true. Any set mode becomes RUNNING, which then requires a
        // positive timerStartedAt.
        return new Builder()
                .loggedIn(loggedIn)
                .streak(streak)
                .todayMinutes(todayMinutes)
                .goalMinutes(goalMinutes)
                .dayKey(dayKey)
                .hasActivity(streak > 0 || todayMinutes > 0)
                .timerMode(timerMode)
                .timerPhase(timerMode == TIMER_NONE ? PHASE_NONE : PHASE_RUNNING)
                .timerStartedAt(timerStartedAt)
                .updatedAt(updatedAt)
                .timerUpdatedAt(updatedAt)
                .restore();
    }

    /**
     * This bypasses build, so neither updatedAt nor dayKey is checked. complete is false here,
     * while the builder's default is true.
     */
    public static WidgetSnapshot loggedOut(long updatedAt) {
        return new WidgetSnapshot(new Builder()
                .loggedIn(false)
                .goalMinutes(FALLBACK_GOAL_MINUTES)
                .complete(false)
                .updatedAt(updatedAt)
                .timerUpdatedAt(updatedAt));
    }

    /** A fresh builder seeded with every field. */
    public Builder toBuilder() {
        // version is not copied, so the builder starts at VERSION.
        return new Builder()
                .loggedIn(loggedIn)
                .streak(streak)
                .todayMinutes(todayMinutes)
                .goalMinutes(goalMinutes)
                .dayKey(dayKey)
                .hasActivity(hasActivity)
                .complete(complete)
                .week(week == null ? null : week.clone())
                .timerMode(timerMode)
                .timerPhase(timerPhase)
                .timerStartedAt(timerStartedAt)
                .timerFrozenSeconds(timerFrozenSeconds)
                .timerEndsAt(timerEndsAt)
                .timerUpdatedAt(timerUpdatedAt)
                .updatedAt(updatedAt);
    }

    /** Replaces the timer block and marks the snapshot logged in; the rest survives. */
    public WidgetSnapshot withTimer(
            int mode, int phase, long startedAt, int frozenSeconds,
            long endsAt, long timerAt, long nowMs) {
        // build(nowMs) checks every field again, including updatedAt, which must be at most a
        // minute past nowMs. A logged-out snapshot passed through here becomes logged in with its
        // fallback values.
        return toBuilder()
                .timerMode(mode)
                .timerPhase(phase)
                .timerStartedAt(startedAt)
                .timerFrozenSeconds(frozenSeconds)
                .timerEndsAt(endsAt)
                .timerUpdatedAt(timerAt)
                .loggedIn(true)
                .build(nowMs);
    }

    /**
     * The defaults are logged in, complete, the fallback goal, no timer and the current version.
     */
    public static final class Builder {
        boolean loggedIn = true;
        int version = VERSION;
        int streak;
        int todayMinutes;
        int goalMinutes = FALLBACK_GOAL_MINUTES;
        int dayKey;
        boolean hasActivity;
        boolean complete = true;
        int[] week;

        int timerMode = TIMER_NONE;
        int timerPhase = PHASE_NONE;
        long timerStartedAt;
        int timerFrozenSeconds;
        long timerEndsAt;
        long timerUpdatedAt;

        long updatedAt;

        Builder loggedIn(boolean v) { loggedIn = v; return this; }
        Builder streak(int v) { streak = v; return this; }
        Builder todayMinutes(int v) { todayMinutes = v; return this; }
        Builder goalMinutes(int v) { goalMinutes = v; return this; }
        Builder dayKey(int v) { dayKey = v; return this; }
        Builder hasActivity(boolean v) { hasActivity = v; return this; }
        Builder complete(boolean v) { complete = v; return this; }
        /**
         * The array reference is kept here; the copy is made only when the snapshot is
         * constructed.
         */
        Builder week(int[] v) { week = v; return this; }
        Builder timerMode(int v) { timerMode = v; return this; }
        Builder timerPhase(int v) { timerPhase = v; return this; }
        Builder timerStartedAt(long v) { timerStartedAt = v; return this; }
        Builder timerFrozenSeconds(int v) { timerFrozenSeconds = v; return this; }
        Builder timerEndsAt(long v) { timerEndsAt = v; return this; }
        Builder timerUpdatedAt(long v) { timerUpdatedAt = v; return this; }
        Builder updatedAt(long v) { updatedAt = v; return this; }

        /** Validates every field against {@code nowMs} and builds the snapshot. */
        public WidgetSnapshot build(long nowMs) {
            // Only versions 1 and 2 pass.
            if (version < OLDEST_VERSION || version > VERSION) {
                throw new IllegalArgumentException("version");
            }
            checkNumbers();
            checkTimer(nowMs);
            // updatedAt must be positive and no more than 60 000 ms past nowMs.
            if (updatedAt <= 0 || updatedAt > nowMs + 60_000) {
                throw new IllegalArgumentException("updatedAt");
            }
            // A missing timer stamp falls back to the snapshot time.
            if (timerUpdatedAt == 0) timerUpdatedAt = updatedAt;
            // The fallback has already replaced 0 with a positive updatedAt, so this rejects only
            // negative or far-future stamps.
            if (timerUpdatedAt < 0 || timerUpdatedAt > nowMs + 60_000) {
                throw new IllegalArgumentException("timerUpdatedAt");
            }
            return new WidgetSnapshot(this);
        }

        private void checkNumbers() {
            // All bounds are inclusive: a streak of 36 500 passes and 36 501 fails.
            if (streak < 0 || streak > WidgetRules.MAX_STREAK) {
                throw new IllegalArgumentException("streak");
            }
            if (todayMinutes < 0 || todayMinutes > WidgetRules.MAX_MINUTES) {
                throw new IllegalArgumentException("todayMinutes");
            }
            if (goalMinutes < 1 || goalMinutes > WidgetRules.MAX_MINUTES) {
                throw new IllegalArgumentException("goalMinutes");
            }
            if (!JalaliDate.validKey(dayKey)) throw new IllegalArgumentException("dayKey");
            // A null week is allowed; a present one must have exactly seven entries, each within 0
            // to 1 440.
            if (week != null) {
                if (week.length != WidgetRules.WEEK_DAYS) {
                    throw new IllegalArgumentException("week");
                }
                for (int minutes : week) {
                    if (minutes < 0 || minutes > WidgetRules.MAX_MINUTES) {
                        throw new IllegalArgumentException("week");
                    }
                }
            }
        }

        /**
         * The range checks come first, then rules per mode. With no mode, the phase and both
         * stamps must be zero, though frozen seconds are still range-checked. For example, FOCUS
         * with BREAK and timerEndsAt 0 is rejected, and LIVE with BREAK is rejected whatever the
         * stamps.
         */
        private void checkTimer(long nowMs) {
            if (timerMode < TIMER_NONE || timerMode > TIMER_LIVE) {
                throw new IllegalArgumentException("timerMode");
            }
            if (timerPhase < PHASE_NONE || timerPhase > PHASE_BREAK_PAUSED) {
                throw new IllegalArgumentException("timerPhase");
            }
            if (timerFrozenSeconds < 0
                    || timerFrozenSeconds > WidgetRules.MAX_TIMER_SECONDS) {
                throw new IllegalArgumentException("timerFrozenSeconds");
            }
            if (timerMode == TIMER_NONE) {
                if (timerPhase != PHASE_NONE) throw new IllegalArgumentException("timerPhase");
                if (timerStartedAt != 0) throw new IllegalArgumentException("timerStartedAt");
                if (timerEndsAt != 0) throw new IllegalArgumentException("timerEndsAt");
                return;
            }
            if (timerPhase == PHASE_NONE) throw new IllegalArgumentException("timerPhase");
            // Break phases exist only in focus mode.
            if ((timerPhase == PHASE_BREAK || timerPhase == PHASE_BREAK_PAUSED)
                    && timerMode != TIMER_FOCUS) {
                throw new IllegalArgumentException("timerPhase");
            }
            // Only a running phase needs a start stamp, within the range 0 exclusive to now plus a
            // minute; paused phases may carry 0.
            if (timerPhase == PHASE_RUNNING
                    && (timerStartedAt <= 0
                    || timerStartedAt > nowMs + 60_000)) {
                throw new IllegalArgumentException("timerStartedAt");
            }
            if (timerPhase == PHASE_BREAK && timerEndsAt <= 0) {
                throw new IllegalArgumentException("timerEndsAt");
            }
            // Any phase may carry an end time of 0 or more, with no upper bound.
            if (timerEndsAt < 0) {
                throw new IllegalArgumentException("timerEndsAt");
            }
        }

        /** Rebuilds a stored snapshot; a logged-out payload becomes a plain logged-out snapshot. */
        public WidgetSnapshot restore() {
            // A logged-out payload keeps only updatedAt; every other field takes loggedOut's
            // values.
            if (!loggedIn) return loggedOut(updatedAt);
            // Stored timestamps are not checked against the current time.
            return build(Long.MAX_VALUE / 2);
        }
    }

    final boolean loggedIn;
    final int streak;
    final int todayMinutes;
    final int goalMinutes;
    final int dayKey;
    final boolean hasActivity;
    final boolean complete;
    /**
     * The same array reference is returned to readers within the package; the only copies are made
     * at construction and in toBuilder.
     */
    final int[] week;
    final int timerMode;
    final int timerPhase;
    final long timerStartedAt;
    /**
     * At most MAX_TIMER_SECONDS, which is 43 260 s.
     */
    final int timerFrozenSeconds;
    final long timerEndsAt;
    final long timerUpdatedAt;
    final long updatedAt;
}
