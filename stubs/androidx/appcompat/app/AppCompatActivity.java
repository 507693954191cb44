/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry serves here as a jar:
 * an Activity, nothing more.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {}
