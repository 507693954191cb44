/*
 * Runs as a started foreground service that keeps the app alive during a voice session and shows
 * an ongoing call notification. The plugin drives it through the static start and stop helpers,
 * which send START and STOP intents that onStartCommand dispatches. The static running flag is set
 * only once the service is in the foreground, is cleared by shutdown, and is read by the plugin
 * through isRunning. shutdown also stops the shared VoiceAudioSession and, when a running service
 * ends an active session, emits sessionEnded through that session's sink.
 */
package ir.garsalor.app.voice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.getcapacitor.JSObject;

import ir.garsalor.app.MainActivity;
import ir.garsalor.app.R;

/**
 * Foreground service that keeps a running voice session alive and shows its
 * ongoing notification.
 */
public class VoiceSessionService extends Service {

  public static final String ACTION_START = "ir.garsalor.app.voice.START";
  public static final String ACTION_STOP = "ir.garsalor.app.voice.STOP";
  public static final String EXTRA_ROOM_TITLE = "roomTitle";

  static final String CHANNEL_ID = "garsalor_voice_call";
  private static final String TAG = "VoiceSessionService";
  private static final int NOTIFICATION_ID = 4711;

  /**
   * volatile so that a write made by the service is seen by isRunning reads on any other thread.
   */
  private static volatile boolean running = false;

  public static boolean isRunning() {
    return running;
  }

  /**
   * Starts the foreground service. Returns false, with a warning logged, when the
   * start is refused.
   */
  public static boolean start(Context context, String roomTitle) {
    Intent intent = new Intent(context, VoiceSessionService.class)
      .setAction(ACTION_START)
      .putExtra(EXTRA_ROOM_TITLE, roomTitle);
    try {
      // From API 26 this must be startForegroundService, which obliges the service to call
      // startForeground soon after; onStartCommand does that on every start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
      // true only means the system accepted the intent. A later startForeground failure in
      // onStartCommand still leaves running false.
      return true;
    } catch (Exception exception) {
      // Exceptions such as the system refusing the start are logged and reported as false rather
      // than thrown to the plugin.
      Log.w(TAG, "foreground service start refused", exception);
      return false;
    }
  }

  public static void stop(Context context) {
    try {
      // If the service is not running, this creates it, and onStartCommand then shuts it straight
      // down.
      context.startService(new Intent(context, VoiceSessionService.class).setAction(ACTION_STOP));
    } catch (Exception exception) {
      Log.w(TAG, "stop request failed", exception);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, or any action other than STOP, is treated as a start.
    if (ACTION_STOP.equals(intent != null ? intent.getAction() : null)) {
      shutdown();
      // START_NOT_STICKY means the system does not recreate the service after its process is
      // killed.
      return START_NOT_STICKY;
    }
    String roomTitle = intent != null ? intent.getStringExtra(EXTRA_ROOM_TITLE) : null;
    try {
      // Each start, including a repeat while already running, rebuilds the notification with the
      // latest room title.
      startInForeground(notification(roomTitle));
    } catch (Exception exception) {
      Log.w(TAG, "startForeground refused", exception);
      // The flag is cleared and the service stops itself, so isRunning never reports a service
      // that failed to reach the foreground.
      running = false;
      stopSelf();
      return START_NOT_STICKY;
    }
    running = true;
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Removing the app's task from recents ends the session the same way a STOP request does.
    shutdown();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    shutdown();
    super.onDestroy();
  }

  private void shutdown() {
    // The end is announced only when a running service stops an active session.
    boolean established = running;
    // shutdown can run twice, because stopSelf leads to onDestroy, which calls it again. Clearing
    // the flag first makes the second pass see established as false, so sessionEnded is sent at
    // most once per start.
    running = false;
    VoiceAudioSession session = VoiceAudioSession.getInstance(getApplicationContext());
    boolean wasStarted = session.isActive();
    if (wasStarted) {
      session.stop();
    }
    if (established && wasStarted) {
      JSObject payload = new JSObject();
      payload.put("reason", "serviceStopped");
      session.emitToSink("sessionEnded", payload);
    }
    // Drops the foreground state together with its notification before stopping.
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private void startInForeground(Notification notification) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  @SuppressWarnings("deprecation")
  private Notification notification(String roomTitle) {
    // On API 26 and later the channel must exist before a notification is posted to it.
    createChannel();
    // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one, and
    // NEW_TASK lets the service start it.
    Intent open = new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, and FLAG_IMMUTABLE is
    // required from API 31.
    PendingIntent tap = PendingIntent.getActivity(
      this,
      0,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // The title is trimmed before use, so "  Math  " becomes "Math", while null or "   " falls
    // back to the generic text.
    String body = roomTitle != null && !roomTitle.trim().isEmpty()
      ? getString(R.string.voice_notification_text_room, roomTitle.trim())
      : getString(R.string.voice_notification_text);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CHANNEL_ID)
      : new Notification.Builder(this);
    builder.setSmallIcon(R.drawable.ic_stat_garsalor);
    builder.setContentTitle(getString(R.string.voice_notification_title));
    builder.setContentText(body);
    builder.setContentIntent(tap);
    builder.setCategory(Notification.CATEGORY_CALL);
    builder.setPriority(Notification.PRIORITY_LOW);
    builder.setOngoing(true);
    builder.setVisibility(Notification.VISIBILITY_PRIVATE);
    builder.setShowWhen(true);
    builder.setUsesChronometer(true);
    return builder.build();
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Runs on every notification build, so an existing channel is detected and left as it is.
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
      return;
    }
    // Low importance with sound and vibration turned off keeps the ongoing notification silent.
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      getString(R.string.voice_notification_channel),
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription(getString(R.string.voice_notification_channel_description));
    channel.setShowBadge(false);
    channel.setSound(null, null);
    channel.enableVibration(false);
    manager.createNotificationChannel(channel);
  }
}
