package ir.garsalor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ir.garsalor.app.auth.SecureTokenPlugin;
import ir.garsalor.app.billing.StoreBillingPlugin;
import ir.garsalor.app.push.AppSettingsPlugin;
import ir.garsalor.app.rating.StoreRatingPlugin;
import ir.garsalor.app.voice.VoicePlugin;
import ir.garsalor.app.widget.WidgetPlugin;

/** The app's one screen: the web page, with the project's plugins on its bridge. */
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before the bridge is built in super.onCreate.
    registerPlugin(SecureTokenPlugin.class);
    registerPlugin(StoreBillingPlugin.class);
    registerPlugin(AppSettingsPlugin.class);
    registerPlugin(StoreRatingPlugin.class);
    registerPlugin(VoicePlugin.class);
    registerPlugin(WidgetPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
