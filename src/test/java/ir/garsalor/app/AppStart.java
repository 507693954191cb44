/*
 * Runs the app's main activity under Robolectric from a text script instead of on a device. run
 * reads the call file line by line, replaces $now with the current epoch milliseconds and $today
 * with a yyyyMMdd date, and handles each line as a permission grant, a widget snapshot or a plugin
 * call. After each handled line it runs every service the app asked to start, so anything a line
 * triggers finishes before the next line is read. Plugin events and the outcome of each call are
 * printed to standard output as they happen.
 */
package ir.garsalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import ir.garsalor.app.widget.GarsalorWidgetProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: MainActivity under Robolectric, driven by a call file (-Dcalls=FILE) in place of the
 * web page, the user and the home screen. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /**
   * Services kept between lines, keyed by class name, so a later start reaches the same instance
   * until that service stops itself.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Goes up by one for each start command, so every delivery gets its own start id.
   */
  private int startId;
  /**
   * Widget ids placed by the first widget line; null until then.
   */
  private int[] widgets;

  @Test
  public void run() throws Exception {
    // Installed before the activity is built, so key store lookups made from any later line find
    // the provider.
    AndroidKeyStoreProvider.install();
    // setup() takes the activity through create, start and resume before any line runs.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Each plugin event is printed when it arrives, so events appear in between the call results.
    activity.setListener(
        (plugin, event, data) -> System.out.println("event " + plugin + " " + event + " " + data));
    // Both substitutions are computed once for the whole run, so every $now in the file gets the
    // same value.
    String now = Long.toString(System.currentTimeMillis());
    String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
      line = line.trim().replace("$now", now).replace("$today", today);
      // The line is trimmed first, so indented comment lines and lines of only spaces are skipped
      // too.
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (line.startsWith("grant ")) {
        // The text after 'grant ' is one permission name, for example 'grant
        // android.permission.RECORD_AUDIO'.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(line.substring(6).trim());
      } else if (line.equals("widget")) {
        widget();
      } else {
        call(activity, line);
      }
      // Skipped lines never get here; every other line is followed by a service run.
      runServices();
    }
  }

  /** Plugin.method {json}: sent through the bridge; the answer is awaited, bounded. */
  private static void call(MainActivity activity, String line) throws Exception {
    // Example: 'Voice.setMute {"mute":true}' splits at the first space into the name and the JSON,
    // and a line with no space sends {}; the name then splits at its first dot into plugin Voice
    // and method setMute, and a name with no dot makes substring throw.
    int space = line.indexOf(' ');
    String name = space < 0 ? line : line.substring(0, space);
    JSObject data = new JSObject(space < 0 ? "{}" : line.substring(space + 1));
    int dot = name.indexOf('.');
    PluginCall call = settle(activity.call(name.substring(0, dot), name.substring(dot + 1), data));
    // A call still unsettled once settle's bound runs out is printed as pending, and the run
    // continues.
    if (!call.isSettled()) {
      System.out.println(name + " -> pending");
    } else if (call.getResult() != null) {
      System.out.println(name + " -> resolve " + call.getResult());
    } else {
      System.out.println(name + " -> reject " + call.getErrorCode() + ": " + call.getErrorMessage());
    }
  }

  /** Idles the main looper until the call settles, five seconds at most; the tests use it too. */
  public static PluginCall settle(PluginCall call) throws InterruptedException {
    // At most 250 rounds with a 20 ms sleep each, about five seconds; each round idles the main
    // looper first so work posted to it, including answers from other threads, can run.
    for (int i = 0; i < 250 && !call.isSettled(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // One last idle runs whatever was posted during the final sleep.
    shadowOf(Looper.getMainLooper()).idle();
    return call;
  }

  /** Places one widget the first time, then prints the texts the placed widgets show. */
  private void widget() {
    AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    if (widgets == null) {
      // The first widget line creates one widget of the provider with the small layout; later
      // widget lines reuse the same ids, so their output shows the updated texts.
      widgets = shadowOf(manager).createWidgets(GarsalorWidgetProvider.class, R.layout.widget_small, 1);
    }
    for (int id : widgets) {
      StringBuilder texts = new StringBuilder();
      collect(shadowOf(manager).getViewFor(id), texts);
      System.out.println("widget " + id + ":" + texts);
    }
  }

  private static void collect(View view, StringBuilder texts) {
    // A view that is not visible is skipped together with its whole subtree, so only text a user
    // would see is printed.
    if (view.getVisibility() != View.VISIBLE) return;
    // Empty text views add nothing; each non-empty one appends ' [text]' in tree order.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.append(" [").append(((TextView) view).getText()).append(']');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }
  }

  /** Runs the services the app asked Android to start, as the system would. */
  private void runServices() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent;
    // Takes every pending start request in turn, including any that a service makes while handling
    // an earlier one.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String type = intent.getComponent().getClassName();
      ServiceController<? extends Service> controller = services.get(type);
      if (controller == null) {
        // The first start of a class builds and creates its service; the intent has to name its
        // component, because the class comes from that name.
        controller = Robolectric.buildService(Class.forName(type).asSubclass(Service.class), intent).create();
        services.put(type, controller);
      }
      // Each start delivers the new intent with the next start id.
      Service service = controller.withIntent(intent).startCommand(0, ++startId).get();
      Notification shown = shadowOf(service).getLastForegroundNotification();
      // A service that stopped itself is destroyed and dropped from the map, so its next start
      // builds a new instance; otherwise its last foreground notification, if there is one, is
      // printed as title | text.
      if (shadowOf(service).isStoppedBySelf()) {
        controller.destroy();
        services.remove(type);
        System.out.println("service " + type + " stopped");
      } else if (shown != null) {
        System.out.println("foreground " + type + ": " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
  }
}
