/*
 * Stand-in for the widget helper that WidgetPlugin calls under its shortened name g2.d: asks the
 * launcher to pin a provider's widget.
 */
package g2;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

public final class d {
  private d() {}

  public static boolean v(AppWidgetManager manager, ComponentName provider) {
    return manager.requestPinAppWidget(provider, null, null);
  }
}
