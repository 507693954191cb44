package app.image;

import android.widget.ImageView;

import ir.garsalor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's ImageHelper example: an image view loaded from its attributes. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class ImageHelperExample {
  /** An ImageView given srcCompat, tint and tintMode, loaded through ImageHelper. */
  static ImageView example() {
    ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    new ImageHelper(view).loadAttributes(Robolectric.buildAttributeSet()
        .addAttribute(R.attr.srcCompat, "@drawable/darsi_happy")
        .addAttribute(R.attr.tint, "#FF0000")
        .addAttribute(R.attr.tintMode, "multiply")
        .build(), 0);
    return view;
  }

  @Test
  public void run() {
    ImageView view = example();
    System.out.println("drawable " + view.getDrawable()
        + ", tint " + Integer.toHexString(view.getImageTintList().getDefaultColor())
        + ", mode " + view.getImageTintMode());
  }
}
