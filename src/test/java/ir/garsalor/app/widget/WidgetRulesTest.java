/*
 * Checks the widget's pure rules with fixed inputs: which card and backdrop a snapshot yields, the
 * week strip and chart, snapshot validation, reading both stored layouts, calendar conversion, the
 * next refresh instant and the size buckets. Every card is computed in UTC at a fixed Wednesday
 * 10:00, so hour offsets added to NOW land on known clock times. Snapshots are built through the
 * builder and validated against the same instant they are computed at.
 */
package ir.garsalor.app.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import ir.garsalor.app.widget.WidgetModel.Backdrop;
import ir.garsalor.app.widget.WidgetModel.Cell;
import ir.garsalor.app.widget.WidgetModel.Clock;
import ir.garsalor.app.widget.WidgetModel.Kind;
import ir.garsalor.app.widget.WidgetModel.Target;
import ir.garsalor.app.widget.WidgetRenderer.Size;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules beneath the widget: cards, validation, storage, dates, alarms and sizes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  private static final long HOUR = 3_600_000L;
  /** Wednesday 2024-03-13, 10:00 UTC. */
  private static final long NOW = LocalDate.of(2024, 3, 13).toEpochDay() * 24 * HOUR + 10 * HOUR;

  /**
   * Returns a valid same-day snapshot builder with a 30 minute goal; hasActivity is true only when
   * the streak or today's minutes are positive, and tests override single fields to reach each
   * case.
   */
  private static WidgetSnapshot.Builder today(int streak, int minutes) {
    return new WidgetSnapshot.Builder().streak(streak).todayMinutes(minutes).goalMinutes(30)
        .dayKey(20240313).hasActivity(streak > 0 || minutes > 0).updatedAt(NOW);
  }

  /**
   * Validates the builder at now and then computes the card in UTC at that same instant, so a
   * snapshot dated ahead of now fails here, not in compute.
   */
  private static WidgetModel card(WidgetSnapshot.Builder b, long now) {
    return WidgetState.compute(b.build(now), now, UTC);
  }

  @Test
  public void cardsWithoutTimer() {
    WidgetModel m = WidgetState.compute(null, NOW, UTC);
    assertEquals(Kind.LOGGED_OUT, m.kind);
    assertTrue(m.bigLogo);
    assertEquals(Target.HOME, m.buttonTarget);
    assertEquals(Kind.LOGGED_OUT, WidgetState.compute(WidgetSnapshot.loggedOut(NOW), NOW, UTC).kind);

    // complete(false) still gives an idle card, but with the stale backdrop, no streak and the
    // stale note.
    m = card(today(0, 0).complete(false), NOW);
    assertEquals(Kind.IDLE, m.kind);
    assertEquals(Backdrop.STALE, m.backdrop);
    assertFalse(m.showStreak);
    assertEquals(WidgetState.NOTE_STALE, m.staleNote);

    m = card(today(0, 0), NOW);
    assertEquals(Kind.NEW_USER, m.kind);
    assertNull(m.week);

    m = card(today(2, 0), NOW);
    assertEquals(Kind.IDLE, m.kind);
    assertEquals(Backdrop.BRAND, m.backdrop);
    assertEquals("۲ روز پیاپی", m.pages[1]);
    assertNull(m.staleNote);
    // Forcing hasActivity with a zero streak moves the backdrop from BRAND to ENCOURAGE.
    assertEquals(Backdrop.ENCOURAGE, card(today(0, 0).hasActivity(true), NOW).backdrop);

    // NOW plus 11 hours is 21:00 with no minutes logged yet, which yields the last-chance card
    // with the flame unlit.
    m = card(today(2, 0), NOW + 11 * HOUR);
    assertEquals(Kind.LAST_CHANCE, m.kind);
    assertFalse(m.flameLit);

    m = card(today(2, 10), NOW);
    assertEquals(Kind.PROGRESS, m.kind);
    // 10 of a 30 minute goal leaves 20 minutes to go, and 10 * 100 / 30 = 33.3 shows as 33.
    assertEquals("۲۰ دقیقه تا هدف", m.title);
    assertEquals(33, m.progressPercent);

    m = card(today(3, 45), NOW);
    // 45 minutes against a 30 minute goal is capped at 100 percent.
    assertEquals(Kind.GOAL_DONE, m.kind);
    assertEquals(100, m.progressPercent);
    assertTrue(m.flameGlows);

    m = card(today(7, 5), NOW);
    // A streak of 7 yields the milestone card even though only 5 of the 30 minutes are done.
    assertEquals(Kind.MILESTONE, m.kind);
    assertEquals(Backdrop.CELEBRATE, m.backdrop);
  }

  @Test
  public void olderSnapshotsKeepOrLoseTheStreak() {
    // A snapshot from yesterday keeps streak 2 only when yesterday had minutes; with zero minutes,
    // or from two days back, it shows 0.
    assertEquals(2, card(today(2, 5).dayKey(20240312), NOW).streak);
    assertEquals(0, card(today(2, 0).dayKey(20240312), NOW).streak);
    assertEquals(0, card(today(2, 5).dayKey(20240311), NOW).streak);
    // A snapshot last updated 25 hours before now carries the stale note.
    assertEquals(WidgetState.NOTE_STALE, card(today(2, 5).updatedAt(NOW - 25 * HOUR), NOW).staleNote);
  }

  /**
   * Mode and phase are plain ints: mode 1 or 2, phase 1 running, 2 paused, 3 break, 4 a frozen
   * clock with the paused backdrop.
   */
  private static WidgetSnapshot.Builder timer(int mode, int phase) {
    return today(2, 10).timerMode(mode).timerPhase(phase).timerUpdatedAt(NOW);
  }

  @Test
  public void timerCards() {
    WidgetModel m = card(timer(1, 1).timerStartedAt(NOW - 300_000), NOW);
    assertEquals(Kind.TIMER, m.kind);
    assertEquals(Clock.COUNT_UP, m.clock);
    assertEquals(NOW - 300_000, m.clockAnchor);
    assertEquals(Target.FOCUS, m.cardTarget);
    assertNull(m.pages);

    // 754 seconds is 12 minutes 34 seconds, written with Persian digits.
    m = card(timer(1, 2).timerFrozenSeconds(754), NOW);
    assertEquals(Kind.PAUSED, m.kind);
    assertEquals("۱۲:۳۴", m.frozenText);

    m = card(timer(1, 3).timerEndsAt(NOW + 300_000), NOW);
    assertEquals(Kind.BREAK, m.kind);
    assertEquals(Clock.COUNT_DOWN, m.clock);
    assertEquals(NOW + 300_000, m.clockAnchor);

    // 3725 seconds is 1 hour, 2 minutes, 5 seconds, so the hours field appears.
    m = card(timer(1, 4).timerFrozenSeconds(3725), NOW);
    assertEquals(Backdrop.PAUSED, m.backdrop);
    assertEquals("۱:۰۲:۰۵", m.frozenText);

    assertEquals(Target.LIVE, card(timer(2, 2), NOW).buttonTarget);
    // A break that ended 4 seconds ago, or a paused timer last updated 12 hours ago, is ignored,
    // and the ordinary progress card shows.
    assertEquals(Kind.PROGRESS, card(timer(1, 3).timerEndsAt(NOW - 4000), NOW).kind);
    assertEquals(Kind.PROGRESS, card(timer(1, 2), NOW + 12 * HOUR).kind);
  }

  @Test
  public void weekStripAndChart() {
    Calendar wednesday = Calendar.getInstance(UTC);
    wednesday.setTimeInMillis(NOW);
    // Saturday is index 0, so Wednesday is 4; with a streak of 3 and today not done, Saturday is
    // missed, Sunday to Tuesday are done, and Thursday and Friday are still ahead.
    assertEquals(4, WidgetState.weekdayIndex(wednesday));
    assertArrayEquals(new Cell[] {Cell.MISSED, Cell.DONE, Cell.DONE, Cell.DONE, Cell.TODAY_OPEN, Cell.FUTURE, Cell.FUTURE},
        WidgetState.week(wednesday, 3, false));
    // Shifting by 2 drops the two oldest days and pads the end with zeros.
    assertArrayEquals(new int[] {3, 4, 5, 6, 7, 0, 0}, WidgetState.shifted(new int[] {1, 2, 3, 4, 5, 6, 7}, 2));

    WidgetModel m = card(today(2, 45).week(new int[] {90, 1, 0, 0, 0, 0, 0}), NOW);
    // The last bar is today's 45 minutes and replaces the last week entry; against the largest
    // value, 90, it scales to 50, and 90 becomes 100.
    assertArrayEquals(new int[] {100, 6, 0, 0, 0, 0, 50}, m.bars);
    assertEquals("پ", m.barLetters[0]);
    assertEquals("چ", m.barLetters[6]);
    // The total counts 90 + 1 + 45 = 136 minutes, shown as 2 hours 16 minutes.
    assertEquals("۷ روز اخیر: ۲ ساعت و ۱۶ دقیقه", m.weekTotalText);
  }

  @Test
  public void snapshotValidation() {
    // Each entry makes one field invalid on an otherwise valid builder; the expected exception
    // message is the field's name, and the linked map keeps the cases in a fixed order.
    Map<String, Consumer<WidgetSnapshot.Builder>> bad = new LinkedHashMap<>();
    bad.put("streak", b -> b.streak(-1));
    // 1441 is one minute more than a day holds, and 20240230 is not a real date.
    bad.put("todayMinutes", b -> b.todayMinutes(1441));
    bad.put("goalMinutes", b -> b.goalMinutes(0));
    bad.put("dayKey", b -> b.dayKey(20240230));
    bad.put("week", b -> b.week(new int[] {1, 2, 3, 4, 5, 6, 1441}));
    bad.put("timerMode", b -> b.timerMode(3));
    // Phase 1 without a timer mode is rejected; with mode 1, a running phase needs a start time,
    // and a break needs an end time.
    bad.put("timerPhase", b -> b.timerPhase(1));
    bad.put("timerStartedAt", b -> b.timerMode(1).timerPhase(1));
    bad.put("timerEndsAt", b -> b.timerMode(1).timerPhase(3));
    // An updatedAt 61 seconds after the build instant is rejected as lying in the future.
    bad.put("updatedAt", b -> b.updatedAt(NOW + 61_000));
    bad.put("timerUpdatedAt", b -> b.timerUpdatedAt(-1));
    for (Map.Entry<String, Consumer<WidgetSnapshot.Builder>> c : bad.entrySet()) {
      WidgetSnapshot.Builder b = today(2, 10);
      c.getValue().accept(b);
      assertEquals(c.getKey(), assertThrows(IllegalArgumentException.class, () -> b.build(NOW)).getMessage());
    }
    // Mode 2 cannot be on a break; this case is reported as a timerPhase error.
    WidgetSnapshot.Builder liveBreak = today(2, 10).timerMode(2).timerPhase(3).timerEndsAt(NOW);
    assertEquals("timerPhase", assertThrows(IllegalArgumentException.class, () -> liveBreak.build(NOW)).getMessage());
    // An unset timerUpdatedAt comes out as NOW, which is both the updatedAt and the build time
    // here.
    assertEquals(NOW, today(2, 10).build(NOW).timerUpdatedAt);
  }

  @Test
  public void storeReadsBothVersions() {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = context.getSharedPreferences("garsalor_widget", Context.MODE_PRIVATE);
    // Writes a version 1 layout straight into the store's preferences, with no todayMinutes and no
    // timerPhase, to check how such records are upgraded on load.
    prefs.edit().putInt("version", 1).putBoolean("loggedIn", true).putInt("streak", 2)
        .putInt("goalMinutes", 30).putInt("dayKey", 20240313).putInt("timerMode", 1)
        .putLong("timerStartedAt", NOW - 1000).putLong("updatedAt", NOW).commit();
    WidgetSnapshot v1 = WidgetStore.load(context);
    // Loading infers a running phase from mode 1 with a start time, treats a positive streak as
    // activity and copies updatedAt into timerUpdatedAt.
    assertEquals(WidgetSnapshot.PHASE_RUNNING, v1.timerPhase);
    assertTrue(v1.hasActivity);
    assertEquals(NOW, v1.timerUpdatedAt);

    WidgetStore.save(context, today(3, 45).week(new int[] {1, 2, 3, 4, 5, 6, 7}).build(NOW));
    WidgetSnapshot v2 = WidgetStore.load(context);
    assertEquals(45, v2.todayMinutes);
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, v2.week);

    // A stored negative streak makes load return null rather than a partial snapshot, and so does
    // an unknown version 3.
    prefs.edit().putInt("streak", -5).commit();
    assertNull(WidgetStore.load(context));
    prefs.edit().putInt("version", 3).putInt("streak", 3).commit();
    assertNull(WidgetStore.load(context));

    // The decoder trims spaces around items, but it needs exactly seven integers: a missing item,
    // a non-number or an empty string gives null.
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, WidgetStore.decodeWeek(" 1, 2,3,4,5,6,7"));
    assertNull(WidgetStore.decodeWeek("1,2,3,4,5,6,"));
    assertNull(WidgetStore.decodeWeek("1,2,x,4,5,6,7"));
    assertNull(WidgetStore.decodeWeek(""));
  }

  @Test
  public void jalaliDates() {
    // epochDay takes Gregorian fields and matches LocalDate's epoch day count, including negative
    // days.
    assertEquals(0, JalaliDate.epochDay(1970, 1, 1));
    assertEquals(-1, JalaliDate.epochDay(1969, 12, 31));
    assertEquals(LocalDate.of(2024, 3, 15).toEpochDay(), JalaliDate.epochDayOfKey(20240315));
    // Gregorian 2024-03-20 is the first day of 1403, and 2024-09-21 is the 31st of month 6, the
    // day before month 7 begins.
    assertArrayEquals(new int[] {1403, 1, 1}, JalaliDate.fromGregorian(2024, 3, 20));
    assertArrayEquals(new int[] {1403, 6, 31}, JalaliDate.fromGregorian(2024, 9, 21));
    assertArrayEquals(new int[] {1403, 7, 1}, JalaliDate.fromGregorian(2024, 9, 22));
    // 2024-02-29 is a leap day, but 2100 is not a leap year; a real date in 1999 is still
    // rejected, so keys have a lower year bound, and month 13 fails.
    assertTrue(JalaliDate.validKey(20240229));
    assertFalse(JalaliDate.validKey(21000229));
    assertFalse(JalaliDate.validKey(19991231));
    assertFalse(JalaliDate.validKey(20241301));
  }

  @Test
  public void nextChangeIsTheSoonestOfItsInstants() {
    // Without a snapshot, 10:00 moves to 20:00 next; from 21:00 it moves to one second after
    // midnight.
    assertEquals(NOW + 10 * HOUR, WidgetState.nextChange(NOW, UTC, null));
    assertEquals(NOW + 14 * HOUR + 1000, WidgetState.nextChange(NOW + 11 * HOUR, UTC, null));
    WidgetSnapshot old = today(2, 10).updatedAt(NOW - 23 * HOUR).build(NOW);
    // A snapshot updated 23 hours ago turns stale one hour from now, and the refresh comes one
    // second after that.
    assertEquals(NOW + HOUR + 1000, WidgetState.nextChange(NOW, UTC, old));
    WidgetSnapshot onBreak = timer(1, 3).timerEndsAt(NOW + 300_000).build(NOW);
    // A break ending 300 seconds from now is followed by a refresh 4 seconds after its end, at 304
    // seconds.
    assertEquals(NOW + 304_000, WidgetState.nextChange(NOW, UTC, onBreak));
  }

  @Test
  public void sizes() {
    // Width and height decide the size: 300 by 180 is medium and 300 by 200 is large, while a 200
    // wide widget is small even when tall; the button needs a width of at least 105.
    assertEquals(Size.MEDIUM, WidgetRenderer.sizeFor(300, 180));
    assertEquals(Size.LARGE, WidgetRenderer.sizeFor(300, 200));
    assertEquals(Size.SMALL, WidgetRenderer.sizeFor(200, 400));
    assertTrue(WidgetRenderer.fitsButton(105));
    assertFalse(WidgetRenderer.fitsButton(104));
  }
}
