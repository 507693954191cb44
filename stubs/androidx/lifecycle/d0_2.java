/*
 * Stand-in for the service helper that VoiceSessionService calls under its shortened name
 * androidx.lifecycle.d0_2: puts a service in the foreground as a microphone service (API 29+).
 */
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class d0_2 {
  private d0_2() {}

  /** Same notification id as VoiceSessionService's own pre-29 branch. */
  public static void o(Service service, Notification notification) {
    service.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
  }
}
