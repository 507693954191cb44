package app.image;

import android.util.AttributeSet;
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
  @Test
  public void run() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.srcCompat, "@drawable/darsi_happy")
        .addAttribute(R.attr.tint, "#FF0000")
        .addAttribute(R.attr.tintMode, "multiply")
        .build();
    ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    new ImageHelper(view).loadAttributes(attrs, 0);
    System.out.println("drawable " + view.getDrawable()
        + ", tint " + Integer.toHexString(view.getImageTintList().getDefaultColor())
        + ", mode " + view.getImageTintMode());
  }
}
