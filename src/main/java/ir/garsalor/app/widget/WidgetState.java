package ir.garsalor.app.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Turns a {@link WidgetSnapshot} into a {@link WidgetModel}: figures out the streak,
 * the week strip, the apology states, and the copy that matches the moment.
 *
 * <p>Pure: the caller passes "now" and the timezone, so none of this knows about the
 * wall clock.
 */
final class WidgetState {

	static final String NOTE_STALE = "به‌روز نیست، اپ را باز کن";

	/** Encouraging lines, one picked per day. */
	private static final String[] QUOTES = {
			"قدم به قدم جلو برو",
			"هر دقیقه حساب می‌شود",
			"داری عالی پیش می‌روی",
			"تمرکز امروز، آرامش فردا",
			"کم‌کم، ولی هر روز",
			"شروعش سخت‌ترین قسمت است",
			"خودت را با دیروزت مقایسه کن",
			"یک جلسه‌ی کوتاه هم ارزش دارد",
	};

	/** Persian initials for the 7 day strip, Saturday first. */
	static final String[] WEEK_LETTERS = {"ش", "ی", "د", "س", "چ", "پ", "ج"};

	private static final String ZWNJ = "\u200c";

	private WidgetState() {}

	public static WidgetModel compute(
			@Nullable final WidgetSnapshot snapshot,
			final long nowMillis,
			final TimeZone timeZone) {
		final Calendar now = Calendar.getInstance(timeZone);
		now.setTimeInMillis(nowMillis);

		if (snapshot == null || !snapshot.loggedIn) {
			return loggedOut(new WidgetModel(), now);
		}

		// How many whole days separate the snapshot from here?
		final long daysBetween =
				JalaliDate.epochDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
						- JalaliDate.epochDayOfKey(snapshot.dayKey);

		// A snapshot dated after today, for example after the clock moved back, also counts as
		// today.
		final boolean sameDay = daysBetween <= 0;
		// A snapshot from yesterday keeps the streak alive only if it recorded any minutes.
		final boolean freezeOk = daysBetween == 1 && snapshot.todayMinutes > 0;
		final boolean usable = sameDay || freezeOk;

		final int streak = usable ? snapshot.streak : 0;
		final int dailyGoal = snapshot.goalMinutes;
		// Minutes from an earlier day never count toward today.
		final int todayMinutes = sameDay ? snapshot.todayMinutes : 0;
		// Any minutes count as done for the streak, even below the goal.
		final boolean completedToday = todayMinutes > 0;
		// A fresh install or a new account really has nothing, show that.
		final boolean hasActivity = snapshot.hasActivity || snapshot.streak > 0
				|| snapshot.todayMinutes > 0;
		final boolean hasData = snapshot.complete || hasActivity;

		final int dayKey = dayKeyOf(nowMillis, timeZone);
		// The quote index comes from the local date key, so the quote stays the same all day and
		// changes with the date.
		final String quote = QUOTES[Math.floorMod(dayKey, QUOTES.length)];
		final String streakTail = FaText.digits(streak) + " روز پیاپی";

		// Slide the snapshot's week forward by the days that passed since it was taken.
		int[] chartMinutes = snapshot.week;
		if (!sameDay) {
			// Capped at 7 because seven days already clears the whole series, and the cap keeps
			// the int cast in range for long gaps.
			chartMinutes = shifted(chartMinutes, (int) Math.min(daysBetween, WidgetRules.WEEK_DAYS));
		}

		final WidgetModel m = new WidgetModel();
		fillChart(m, now, chartMinutes, todayMinutes, dailyGoal);
		m.streak = streak;
		m.showStreak = hasData;
		m.flameLit = streak > 0;
		// The strip is null when nothing is known yet, so it is hidden.
		m.week = hasData ? week(now, streak, completedToday) : null;
		m.showProgress = hasData;
		// Integer percent capped at 100: 15 of 30 gives 50, and 45 of 30 gives 100.
		m.progressPercent = Math.min(100, 100 * todayMinutes / dailyGoal);
		m.progressText =
				FaText.digits(todayMinutes) + " از " + FaText.digits(dailyGoal) + " دقیقه";
		m.buttonText = "شروع مطالعه";
		m.cardTarget = m.buttonTarget = WidgetModel.Target.FOCUS;
		// The note is cleared only for a complete snapshot that is not from a later day and was
		// written within the last 24 hours.
		m.staleNote = snapshot.complete && daysBetween >= 0
				&& nowMillis - snapshot.updatedAt <= WidgetRules.STALE_AFTER_MS ? null : NOTE_STALE;

		// --- Live timer ---------------
		if (timerIsLive(snapshot, nowMillis)) {
			timer(m, snapshot, nowMillis);
		} else if (!hasData) {
			// Nothing recorded at all: a plain "start today" card.
			idle(m, dailyGoal, streak, quote, streakTail);
			m.title = "امروز را شروع کن";
			m.shortTitle = "امروز را شروع کن";
			m.mood = WidgetModel.Mood.NORMAL;
			m.pages = new String[] {"امروز را شروع کن", m.subtitle, quote};
			m.showStreak = false;
			m.backdrop = WidgetModel.Backdrop.STALE;
		} else if (!hasActivity) {
			newUser(m);
		} else if (completedToday && isMilestone(streak)) {
			m.kind = WidgetModel.Kind.MILESTONE;
			m.mood = WidgetModel.Mood.PROUD;
			m.backdrop = WidgetModel.Backdrop.CELEBRATE;
			m.flameGlows = true;
			m.title = FaText.digits(streak) + " روز پیاپی! بهت افتخار می‌کنم";
			m.shortTitle = streakTail;
			m.subtitle = "این یک رکورد قشنگ است";
			m.pages = new String[] {m.title, m.progressText, quote};
		} else if (completedToday && todayMinutes >= dailyGoal) {
			m.kind = WidgetModel.Kind.GOAL_DONE;
			m.mood = WidgetModel.Mood.HAPPY;
			m.backdrop = WidgetModel.Backdrop.HAPPY;
			m.flameGlows = true;
			m.title = "امروز عالی بودی";
			m.shortTitle = "عالی بودی";
			m.subtitle = "هدف امروزت کامل شد";
			m.pages = new String[] {m.title, m.subtitle, streakTail};
		} else if (completedToday) {
			final int remaining = Math.max(0, dailyGoal - todayMinutes);
			m.kind = WidgetModel.Kind.PROGRESS;
			m.mood = WidgetModel.Mood.NORMAL;
			m.backdrop = WidgetModel.Backdrop.BRAND;
			m.title = FaText.digits(remaining) + " دقیقه تا هدف";
			m.shortTitle = FaText.digits(remaining) + " دقیقه مانده";
			m.subtitle = "تا اینجا " + FaText.digits(todayMinutes) + " دقیقه خوانده‌ای";
			m.pages = new String[] {m.title, streak > 0 ? streakTail : m.subtitle, quote};
		} else if (streak > 0 && now.get(Calendar.HOUR_OF_DAY) >= WidgetRules.LAST_CHANCE_HOUR) {
			m.kind = WidgetModel.Kind.LAST_CHANCE;
			m.mood = WidgetModel.Mood.WORRIED;
			m.backdrop = WidgetModel.Backdrop.WARM;
			// The flame is drawn unlit here even though the streak is still above 0.
			m.flameLit = false;
			m.title = "هنوز وقت داری";
			m.shortTitle = "هنوز وقت داری";
			m.subtitle = "یک جلسه‌ی کوتاه زنجیره‌ات را نگه می‌دارد";
			m.pages = new String[] {m.title, m.subtitle, streakTail};
		} else {
			idle(m, dailyGoal, streak, quote, streakTail);
		}

		m.description = describe(m);
		return m;
	}

	private static WidgetModel loggedOut(final WidgetModel m, final Calendar now) {
		m.kind = WidgetModel.Kind.LOGGED_OUT;
		m.mood = WidgetModel.Mood.NORMAL;
		m.backdrop = WidgetModel.Backdrop.BRAND;
		m.bigLogo = true;
		m.title = "با درسینگو درس بخوان";
		m.shortTitle = "با درسینگو درس بخوان";
		m.subtitle = "وارد شو تا پیشرفتت را اینجا ببینی";
		m.buttonText = "ورود به درسینگو";
		m.cardTarget = m.buttonTarget = WidgetModel.Target.HOME;
		m.description = "درسینگو. وارد شو تا پیشرفتت را اینجا ببینی";
		// Empty chart: blank bars, no totals.
		fillChart(m, now, null, 0, 1);
		m.weekTotalText = "وارد شو تا نمودار هفته‌ات را ببینی";
		return m;
	}

	private static void newUser(final WidgetModel m) {
		m.kind = WidgetModel.Kind.NEW_USER;
		m.mood = WidgetModel.Mood.ENCOURAGE;
		m.backdrop = WidgetModel.Backdrop.ENCOURAGE;
		m.showStreak = false;
		m.showProgress = false;
		m.week = null;
		m.title = "هنوز فعالیتی ثبت نکرده‌ای";
		m.shortTitle = "هنوز فعالیتی ثبت نکرده‌ای";
		m.subtitle = "اولین جلسه، سخت‌ترین و مهم‌ترین جلسه است";
		m.weekTotalText = "نمودار با اولین جلسه پر می‌شود";
		m.buttonText = "شروع اولین جلسه";
		m.description = m.title + ". " + m.subtitle;
	}

	private static void idle(
			final WidgetModel m,
			final int goal,
			final int streak,
			final String quote,
			final String streakTail) {
		m.kind = WidgetModel.Kind.IDLE;
		m.mood = streak > 0 ? WidgetModel.Mood.NORMAL : WidgetModel.Mood.ENCOURAGE;
		// ENCOURAGE once the streak is gone, BRAND while it lives.
		m.backdrop = streak > 0 ? WidgetModel.Backdrop.BRAND : WidgetModel.Backdrop.ENCOURAGE;
		m.title = streak > 0 ? "امروز را شروع کن" : "از امروز دوباره شروع کن";
		m.shortTitle = streak > 0 ? "امروز را شروع کن" : "دوباره شروع کن";
		m.subtitle = "هدف امروز: " + FaText.digits(goal) + " دقیقه";
		// Second page: the streak while it lives, otherwise the goal.
		m.pages = new String[] {m.title, streak > 0 ? streakTail : m.subtitle, quote};
	}

	private static void timer(
			final WidgetModel m, final WidgetSnapshot s, final long nowMillis) {
		// The live mode sends taps to LIVE. Every other mode sends them to FOCUS.
		final boolean live = s.timerMode == WidgetSnapshot.TIMER_LIVE;
		final WidgetModel.Target liveTarget = live ? WidgetModel.Target.LIVE : WidgetModel.Target.FOCUS;
		m.showProgress = false;
		m.flameLit = true;
		// A null pages value keeps the ticking clock on screen instead of rotating text.
		m.pages = null; // ticking beats rotating, always
		m.buttonText = "ادامه در درسینگو";
		m.buttonTarget = liveTarget;
		m.cardTarget = liveTarget;
		final String label = live ? "مطالعه‌ی آزاد" : "تمرکز";

		switch (s.timerPhase) {
			case WidgetSnapshot.PHASE_RUNNING:
				m.kind = WidgetModel.Kind.TIMER;
				m.mood = WidgetModel.Mood.NORMAL;
				m.backdrop = WidgetModel.Backdrop.FOCUS;
				m.title = "در حال مطالعه";
				m.shortTitle = "در حال مطالعه";
				m.clock = WidgetModel.Clock.COUNT_UP;
				m.clockAnchor = s.timerStartedAt;
				m.clockLabel = label;
				break;
			case WidgetSnapshot.PHASE_BREAK:
				m.kind = WidgetModel.Kind.BREAK;
				m.mood = WidgetModel.Mood.HAPPY;
				m.backdrop = WidgetModel.Backdrop.BREAK;
				m.title = "وقت استراحت";
				m.shortTitle = "استراحت";
				m.clock = WidgetModel.Clock.COUNT_DOWN;
				m.clockAnchor = s.timerEndsAt;
				m.clockLabel = "استراحت";
				break;
			case WidgetSnapshot.PHASE_PAUSED:
				m.kind = WidgetModel.Kind.PAUSED;
				m.mood = WidgetModel.Mood.NORMAL;
				m.backdrop = WidgetModel.Backdrop.PAUSED;
				m.title = "تایمر مکث شده";
				m.shortTitle = "مکث";
				m.clock = WidgetModel.Clock.FROZEN;
				m.frozenText = FaText.clock(s.timerFrozenSeconds);
				m.clockLabel = "مکث";
				break;
			default: // paused break
				m.kind = WidgetModel.Kind.BREAK;
				m.mood = WidgetModel.Mood.HAPPY;
				m.backdrop = WidgetModel.Backdrop.PAUSED;
				m.title = "استراحت مکث شده";
				m.shortTitle = "مکث استراحت";
				m.clock = WidgetModel.Clock.FROZEN;
				m.frozenText = FaText.clock(s.timerFrozenSeconds);
				m.clockLabel = "استراحت، مکث";
				break;
		}
		// The subtitle always repeats the clock label, whatever the phase.
		m.subtitle = m.clockLabel;
	}

	/**
	 * True while the snapshot's timer should own the widget.
	 */
	public static boolean timerIsLive(final WidgetSnapshot s, final long nowMillis) {
		// A zero mode or phase means no timer exists at all.
		if (s.timerMode == WidgetSnapshot.TIMER_NONE || s.timerPhase == WidgetSnapshot.PHASE_NONE) {
			return false;
		}
		// Timer snapshots older than 12 hours are ignored.
		if (nowMillis - s.timerUpdatedAt >= WidgetRules.TIMER_MAX_MS) {
			return false;
		}
		switch (s.timerPhase) {
			case WidgetSnapshot.PHASE_RUNNING: {
				final long elapsed = nowMillis - s.timerStartedAt;
				// Past sessions are the normal case; only a minute into the future is tolerated.
				if (elapsed < -60000L || elapsed >= WidgetRules.TIMER_MAX_MS) {
					return false;
				}
				// A countdown past its end is over. (Counting-up plans have no end anchor.)
				return s.timerEndsAt <= 0 || nowMillis <= s.timerEndsAt + WidgetRules.PHASE_END_GRACE_MS;
			}
			case WidgetSnapshot.PHASE_BREAK:
				// A break is live until shortly after its end.
				return nowMillis <= s.timerEndsAt + WidgetRules.PHASE_END_GRACE_MS;
			// Other phases stay until the age limit above retires them.
			default:
				return true;
		}
	}

	/** Fills the bars, bar letters and week total from a minutes series; the last bar
	 *  is always today's live value. */
	private static void fillChart(
			final WidgetModel m,
			final Calendar now,
			@Nullable final int[] week,
			final int todayMinutes,
			final int goal) {
		final int[] minutes =
				(week != null ? week.clone() : new int[WidgetRules.WEEK_DAYS]);
		// Works on a copy, so snapshot.week is never changed. The last slot always becomes the
		// live value.
		minutes[minutes.length - 1] = todayMinutes;
		// Starting from the goal keeps a day below the goal from filling its bar. It also means a
		// goal of at least 1 keeps the division below away from zero.
		int max = goal;
		int total = 0;
		for (final int v : minutes) {
			max = Math.max(max, v);
			total += v;
		}
		m.bars = new int[minutes.length];
		m.barLetters = new String[minutes.length];
		final int idx = weekdayIndex(now);
		for (int i = 0; i < minutes.length; i++) {
			// Bars are percent of the tallest of the goal and every day. Any day with minutes gets
			// at least 6 so it stays visible: with a goal of 30 and a 90-minute day, 45 minutes
			// gives 50 and 1 minute gives 6, not 1.
			m.bars[i] = minutes[i] <= 0 ? 0 : Math.max(6, 100 * minutes[i] / max);
			// The last bar is today and bar i is (length - 1 - i) days earlier, wrapped into the
			// strip. With today a Monday (index 2) and 7 bars, bar 0 is floorMod(2 - 6, 7) = 3,
			// the Tuesday six days back.
			m.barLetters[i] = WEEK_LETTERS[Math.floorMod(
					idx - (minutes.length - 1 - i), WidgetRules.WEEK_DAYS)];
		}
		// Without a week series there is no total to show.
		m.weekTotalText = week == null
				? "نمودار هفته با باز کردن اپ پر می‌شود"
				: "۷ روز اخیر: " + durationText(total);
	}

	/** Next time the widget's content can change: 20:00, just past midnight, or a
	 *  snapshot or timer expiry. */
	public static long nextChange(
			final long now, final TimeZone tz,
			@Nullable final WidgetSnapshot snapshot) {
		final Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(now);
		// Minutes, seconds and milliseconds are zeroed first, so both targets below land exactly
		// on the hour.
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.HOUR_OF_DAY, WidgetRules.LAST_CHANCE_HOUR);
		// 20:00 counts only while it is still ahead. After that the midnight candidate covers the
		// rest of the day.
		long next = c.getTimeInMillis() > now
				? c.getTimeInMillis() : Long.MAX_VALUE;
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.add(Calendar.DATE, 1);
		// One second past midnight, so the day key has already rolled over when the widget
		// recomputes.
		next = Math.min(next, c.getTimeInMillis() + 1000L);
		// Also wake when the snapshot turns stale and when a live timer expires.
		if (snapshot != null && snapshot.loggedIn) {
			// One second past the 24-hour limit that computes uses for the stale note.
			next = soonest(next, now, snapshot.updatedAt + WidgetRules.STALE_AFTER_MS + 1000L);
			if (snapshot.timerMode != WidgetSnapshot.TIMER_NONE) {
				// Just past timerIsLive's 12h age limit.
				next = soonest(next, now, snapshot.timerUpdatedAt + WidgetRules.TIMER_MAX_MS + 1000L);
				if (snapshot.timerEndsAt > 0) {
					// One second past the 3 second grace in timerIsLive.
					next = soonest(next, now,
							snapshot.timerEndsAt + WidgetRules.PHASE_END_GRACE_MS + 1000L);
				}
			}
		}
		return next;
	}

	private static long soonest(final long a, final long now, final long b) {
		// Instants already in the past are ignored, so the result never lies behind now.
		return b > now ? Math.min(a, b) : a;
	}

	public static boolean isMilestone(final int streak) {
		for (final int milestone : WidgetRules.MILESTONES) {
			if (streak == milestone) {
				return true;
			}
		}
		return false;
	}

	public static String durationText(final int minutes) {
		final int h = minutes / 60;
		// For example, 125 minutes gives 2 hours and 5 minutes, 120 gives hours only, and under 60
		// gives minutes only.
		final int m = minutes % 60;
		if (h == 0) {
			return FaText.digits(m) + " دقیقه";
		}
		if (m == 0) {
			return FaText.digits(h) + " ساعت";
		}
		return FaText.digits(h) + " ساعت و " + FaText.digits(m) + " دقیقه";
	}

	/**
	 * Local date key, {@code yyyyMMdd}.
	 */
	public static int dayKeyOf(final long nowMillis, final TimeZone timeZone) {
		final Calendar c = Calendar.getInstance(timeZone);
		c.setTimeInMillis(nowMillis);
		return c.get(Calendar.YEAR) * 10_000
				+ (c.get(Calendar.MONTH) + 1) * 100
				+ c.get(Calendar.DAY_OF_MONTH);
	}

	/** Index of today in the Saturday-first week strip. */
	public static int weekdayIndex(@NonNull final Calendar now) {
		// Persian week: شنبه .. جمعه
		// (DAY_OF_WEEK % 7: SAT=0, SUN=1, ..., FRI=6).
		final int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek % WidgetRules.WEEK_DAYS;
	}

	/** Week strip cells, Saturday first: future days, today, and past days done or missed. */
	public static WidgetModel.Cell[] week(
			@NonNull final Calendar now,
			final int streak,
			final boolean completedToday) {
		final int today = weekdayIndex(now);
		// "streak" consecutive days ENDING yesterday (if not completed today) or today.
		final int lastDone = completedToday ? today : today - 1;
		// The streak ends at lastDone. With today at index 4, not done, and a streak of 3, cells 1
		// to 3 are DONE and cell 0 is MISSED. A streak longer than the week pushes this below 0,
		// so every past cell is DONE.
		final int firstDone = lastDone - Math.max(0, streak) + 1;

		final WidgetModel.Cell[] cells = new WidgetModel.Cell[WidgetRules.WEEK_DAYS];
		for (int i = 0; i < WidgetRules.WEEK_DAYS; i++) {
			if (i > today) {
				cells[i] = WidgetModel.Cell.FUTURE;
			} else if (i == today) {
				cells[i] = completedToday
						? WidgetModel.Cell.TODAY_DONE : WidgetModel.Cell.TODAY_OPEN;
			} else {
				cells[i] = streak > 0 && i >= firstDone
						? WidgetModel.Cell.DONE : WidgetModel.Cell.MISSED;
			}
		}
		return cells;
	}

	/**
	 * Moves a week series forward by {@code byDays}: the oldest entries drop off and the
	 * newest are filled with zeros. Null stays null.
	 */
	public static int[] shifted(@Nullable final int[] week, final int byDays) {
		if (week == null) {
			return null;
		}
		final int[] out = new int[WidgetRules.WEEK_DAYS];
		for (int i = 0; i < out.length; i++) {
			// Entries move toward index 0. With byDays 2, out[0] is week[2] and the last two slots
			// are 0. With byDays 7, every slot is 0.
			final int from = i + byDays;
			out[i] = from < week.length ? week[from] : 0;
		}
		return out;
	}

	/** Single accessibility description for the whole card. */
	private static String describe(final WidgetModel m) {
		// The description always starts from the title, and each optional part is added only when
		// the card shows it.
		final StringBuilder s = new StringBuilder(m.title);
		if (m.clock == WidgetModel.Clock.FROZEN) {
			s.append("، ").append(m.frozenText);
		}
		if (m.showStreak) {
			s.append(". ").append(FaText.digits(m.streak)).append(" روز پیاپی");
		}
		if (m.showProgress) {
			s.append(". ").append(m.progressText);
		}
		if (m.staleNote != null) {
			s.append(". ").append(m.staleNote);
		}
		return s.toString();
	}
}
