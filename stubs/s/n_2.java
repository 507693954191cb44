/*
 * Stand-in for the notification builder that VoiceSessionService calls under its shortened name
 * s.n_2: the fields hold the parts of the notification, and a() builds the real one on the
 * channel.
 */
package s;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class n_2 {
  private final Context context;
  private final String channelId;
  /** The notification under construction; its icon is the small icon. */
  public final Notification u = new Notification();
  /** Title. */
  public CharSequence e;
  /** Text. */
  public CharSequence f;
  /** Tap intent. */
  public PendingIntent g;
  /** Category. */
  public String o;
  /** Priority. */
  public int j;
  /** Visibility. */
  public int r;
  /** Show when. */
  public boolean k;
  /** Uses chronometer. */
  public boolean l;

  public n_2(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  /** Sets or clears one Notification flag bit. */
  public void c(int flag, boolean on) {
    u.flags = on ? u.flags | flag : u.flags & ~flag;
  }

  public static CharSequence b(CharSequence text) {
    return text;
  }

  @SuppressWarnings("deprecation")
  public Notification a() {
    Notification built = new Notification.Builder(context, channelId)
        .setSmallIcon(u.icon)
        .setContentTitle(e)
        .setContentText(f)
        .setContentIntent(g)
        .setCategory(o)
        .setPriority(j)
        .setVisibility(r)
        .setShowWhen(k)
        .setUsesChronometer(l)
        .build();
    built.flags |= u.flags;
    return built;
  }
}
