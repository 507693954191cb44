/*
 * Drives the widget end to end: calls reach the GarsalorWidget plugin through the bridge activity
 * as the page would send them, and Robolectric's widget and alarm shadows record what gets drawn
 * and scheduled. Each test starts with a small widget placed, whose id every text lookup reads.
 * Plugin calls save snapshots to the store and redraw, while provider broadcasts redraw from
 * whatever the store holds. The tests check saved data, visible texts, scheduled alarms, events
 * sent to the page, and the targets that taps open.
 */
package ir.garsalor.app.widget;

import static ir.garsalor.app.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import ir.garsalor.app.MainActivity;
import ir.garsalor.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget as the page feeds it and as Android calls its provider. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  private final List<String> events = new ArrayList<>();
  private Application app;
  private MainActivity activity;
  private ShadowAppWidgetManager widgets;
  private ShadowAlarmManager alarms;
  private int id;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Records each plugin event as "plugin event" so tests can check what the page was told.
    activity.setListener((plugin, event, data) -> events.add(plugin + " " + event));
    widgets = shadowOf(AppWidgetManager.getInstance(app));
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
    // Placing a widget runs the provider, which draws it, arms the refresh alarm and sends
    // widgetPlaced, as the first test checks.
    id = widgets.createWidget(GarsalorWidgetProvider.class, R.layout.widget_small);
  }

  private PluginCall call(String method, String json) throws Exception {
    return settle(activity.call("GarsalorWidget", method, new JSObject(json)));
  }

  /**
   * Builds a valid version 2 snapshot dated today in the default time zone and stamped now; extra
   * goes after week so a case can add a field or override an earlier one.
   */
  private static String snapshot(String extra) {
    return "{\"version\":2,\"streak\":3,\"todayMinutes\":45,\"goalMinutes\":30,\"dayKey\":"
        + WidgetState.dayKeyOf(System.currentTimeMillis(), TimeZone.getDefault())
        + ",\"updatedAt\":" + System.currentTimeMillis() + ",\"week\":[10,0,20,30,0,15,5]" + extra + "}";
  }

  /**
   * Returns null when the view is hidden, so tests can assert both a text and its absence.
   */
  private String text(int viewId) {
    View view = widgets.getViewFor(id).findViewById(viewId);
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  @Test
  public void placingRendersArmsTheAlarmAndTellsThePage() {
    assertEquals("ورود به درسینگو", text(R.id.widget_button));
    assertTrue(events.contains("GarsalorWidget widgetPlaced"));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // The alarm time equals the rule-level next change computed with no snapshot, and it fires the
    // provider's refresh action.
    assertEquals(WidgetState.nextChange(System.currentTimeMillis(), TimeZone.getDefault(), null),
        alarm.triggerAtTime);
    assertEquals(GarsalorWidgetProvider.ACTION_REFRESH, shadowOf(alarm.operation).getSavedIntent().getAction());
  }

  @Test
  public void updateSavesAndRedraws() throws Exception {
    assertTrue(call("update", snapshot("")).getResult() != null);
    assertEquals(2, app.getSharedPreferences("garsalor_widget", 0).getInt("version", 0));
    WidgetSnapshot saved = WidgetStore.load(app);
    assertEquals(45, saved.todayMinutes);
    assertEquals(30, saved.week[3]);
    // A streak of 3 shows as the Persian digit, and because 45 minutes meets the 30 minute goal
    // the button is hidden.
    assertEquals("۳", text(R.id.widget_streak));
    assertEquals("عالی بودی", text(R.id.widget_page_0));
    assertNull(text(R.id.widget_button));
  }

  @Test
  public void invalidSnapshotRejectsAndSavesNothing() throws Exception {
    // Each case pairs a bad payload with the field expected as the error code: an empty payload
    // fails first on streak, and a short week, a non-number, a zero goal and an updatedAt an hour
    // ahead fail on their own fields.
    String[][] cases = {
      {"{\"version\":2}", "streak"},
      {snapshot(",\"week\":[1,2]"), "week"},
      {snapshot(",\"week\":[1,2,3,4,5,6,\"x\"]"), "week"},
      {snapshot(",\"goalMinutes\":0"), "goalMinutes"},
      {snapshot(",\"updatedAt\":" + (System.currentTimeMillis() + 3_600_000)), "updatedAt"},
    };
    for (String[] c : cases) {
      PluginCall call = call("update", c[0]);
      // The error message is always INVALID_SNAPSHOT and the code names the field, so both are
      // joined to compare in one assert.
      assertEquals(c[0], "INVALID_SNAPSHOT " + c[1], call.getErrorMessage() + " " + call.getErrorCode());
    }
    // No rejected update leaves a saved snapshot behind.
    assertNull(WidgetStore.load(app));
  }

  @Test
  public void timerShowsItsClock() throws Exception {
    String now = Long.toString(System.currentTimeMillis());
    PluginCall call = call("timer", "{\"timerMode\":1,\"timerPhase\":2,\"timerStartedAt\":0,"
        + "\"timerFrozenSeconds\":754,\"timerEndsAt\":0,\"timerUpdatedAt\":" + now + "}");
    assertTrue(call.getResult() != null);
    assertEquals("۱۲:۳۴", text(R.id.widget_frozen));
    assertEquals("مکث", text(R.id.widget_clock_label));
    // Switching to running hides the frozen text and shows the chronometer instead.
    call("timer", "{\"timerMode\":1,\"timerPhase\":1,\"timerStartedAt\":" + now + ","
        + "\"timerFrozenSeconds\":0,\"timerEndsAt\":0,\"timerUpdatedAt\":" + now + "}");
    assertTrue(text(R.id.widget_chrono) != null);
    assertNull(text(R.id.widget_frozen));
    // A running timer without a start time is rejected with timerStartedAt as the code.
    call = call("timer", "{\"timerMode\":1,\"timerPhase\":1}");
    assertEquals("INVALID_SNAPSHOT timerStartedAt", call.getErrorMessage() + " " + call.getErrorCode());
  }

  @Test
  public void clearShowsTheSignInCard() throws Exception {
    call("update", snapshot(""));
    assertTrue(call("clear", "{}").getResult() != null);
    // Clearing stores a logged-out snapshot instead of deleting it, so load returns a non-null
    // snapshot with loggedIn false.
    assertFalse(WidgetStore.load(app).loggedIn);
    assertEquals("ورود به درسینگو", text(R.id.widget_button));
  }

  @Test
  public void statusAndPinRequest() throws Exception {
    // The shadow reports no pin support until it is enabled, so the pin request returns false;
    // hasData turns true only after an update.
    assertEquals("{\"placed\":1,\"pinSupported\":false,\"hasData\":false}", call("status", "{}").getResult().toString());
    assertEquals("{\"requested\":false}", call("requestPin", "{}").getResult().toString());
    widgets.setRequestPinAppWidgetSupported(true);
    call("update", snapshot(""));
    assertEquals("{\"placed\":1,\"pinSupported\":true,\"hasData\":true}", call("status", "{}").getResult().toString());
    assertEquals("{\"requested\":true}", call("requestPin", "{}").getResult().toString());
  }

  @Test
  public void systemBroadcastsRerender() throws Exception {
    GarsalorWidgetProvider provider = (GarsalorWidgetProvider) widgets.getAppWidgetProviderFor(id);
    String[] actions = {
      GarsalorWidgetProvider.ACTION_REFRESH, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED,
      Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
    };
    // For each action, the store is overwritten without a redraw, so the old card is still on
    // screen; only the broadcast redraws it from the store and brings back the sign-in button.
    for (String action : actions) {
      call("update", snapshot(""));
      WidgetStore.save(app, WidgetSnapshot.loggedOut(System.currentTimeMillis()));
      assertNull(text(R.id.widget_button));
      provider.onReceive(app, new Intent(action));
      assertEquals(action, "ورود به درسینگو", text(R.id.widget_button));
    }
    // Disabling the last widget cancels the refresh alarm.
    provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void eachSizeShowsWhatItBinds() throws Exception {
    call("update", snapshot(""));
    long now = System.currentTimeMillis();
    WidgetModel model = WidgetState.compute(WidgetStore.load(app), now, TimeZone.getDefault());
    for (WidgetRenderer.Size size : WidgetRenderer.Size.values()) {
      // Builds each size's views directly from one model and inflates them; the streak appears in
      // all sizes, the week strip only in medium, the week total only in large, and the progress
      // block in all but small.
      View view = WidgetRenderer.build(app, model, size, true, now).apply(app, new FrameLayout(app));
      assertEquals(size + "", "۳", ((TextView) view.findViewById(R.id.widget_streak)).getText().toString());
      assertEquals(size == WidgetRenderer.Size.MEDIUM, view.findViewById(R.id.widget_week) != null);
      assertEquals(size == WidgetRenderer.Size.LARGE, view.findViewById(R.id.widget_week_total) != null);
      assertEquals(size != WidgetRenderer.Size.SMALL, view.findViewById(R.id.widget_progress_block) != null);
    }
  }

  @Test
  public void tapsOpenMainActivityAtTheirTarget() throws Exception {
    // With no data, a tap on the root opens the home target; after an update it opens focus, and a
    // paused timer in mode 2 opens live.
    widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
    Intent home = shadowOf(app).getNextStartedActivity();
    assertEquals("ir.garsalor.app://widget/home", home.getDataString());
    assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    call("update", snapshot(""));
    widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
    assertEquals("ir.garsalor.app://widget/focus", shadowOf(app).getNextStartedActivity().getDataString());
    String now = Long.toString(System.currentTimeMillis());
    call("timer", "{\"timerMode\":2,\"timerPhase\":2,\"timerStartedAt\":0,"
        + "\"timerFrozenSeconds\":60,\"timerEndsAt\":0,\"timerUpdatedAt\":" + now + "}");
    widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
    assertEquals("ir.garsalor.app://widget/live", shadowOf(app).getNextStartedActivity().getDataString());
  }
}
