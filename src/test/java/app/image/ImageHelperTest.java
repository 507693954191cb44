/*
 * Robolectric tests for the image helper and its support code. They cover attributes loaded onto
 * an ImageView, the view's own values kept when the helper does not replace them, tint applied as
 * a colour filter that follows the view's current state, and each tintMode code mapped to its
 * PorterDuff mode.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import ir.garsalor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void attributesGiveDrawableTintAndMode() {
    ImageView view = ImageHelperExample.example();
    // The drawable is checked by the resource it was created from, because each load produces a
    // new object.
    assertEquals(R.drawable.darsi_happy, shadowOf(view.getDrawable()).getCreatedFromResId());
    assertEquals(Color.RED, view.getImageTintList().getDefaultColor());
    assertEquals(PorterDuff.Mode.MULTIPLY, view.getImageTintMode());
  }

  @Test
  public void missingAttributesLeaveTheViewsOwn() {
    ImageView view = new ImageView(context);
    Drawable own = new ColorDrawable(Color.BLUE);
    view.setImageDrawable(own);
    view.setImageTintList(ColorStateList.valueOf(Color.GREEN));
    view.setImageTintMode(PorterDuff.Mode.SCREEN);
    new ImageHelper(view).loadAttributes(
        Robolectric.buildAttributeSet().addAttribute(R.attr.srcCompat, "@drawable/darsi_happy").build(), 0);
    // srcCompat is given, yet the drawable asserted is still the view's own; the tint and mode,
    // which the attributes leave out, keep the values set above.
    assertSame(own, view.getDrawable());
    assertEquals(Color.GREEN, view.getImageTintList().getDefaultColor());
    assertEquals(PorterDuff.Mode.SCREEN, view.getImageTintMode());
  }

  @Test
  public void applyTintFiltersForTheViewsState() {
    ImageView view = new ImageView(context);
    view.setImageDrawable(new ColorDrawable(Color.WHITE));
    ImageHelper helper = new ImageHelper(view);
    // With no tint state set, applyTint leaves the drawable without a filter.
    helper.applyTint();
    assertNull(view.getDrawable().getColorFilter());

    helper.tint = new TintState();
    helper.tint.tintList = new ColorStateList(
        new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.BLUE, Color.RED});
    // The view is not pressed, so the empty state set, which matches any state, gives RED;
    // tintMode is still null, so SRC_IN is used.
    helper.applyTint();
    assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getDrawable().getColorFilter());
    view.setPressed(true);
    helper.tint.tintMode = PorterDuff.Mode.ADD;
    // The pressed view now matches the first state set, which gives BLUE, and the mode set just
    // above replaces SRC_IN.
    helper.applyTint();
    assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.ADD), view.getDrawable().getColorFilter());

    // A view with no drawable: the call has to return without throwing.
    new ImageHelper(new ImageView(context)).applyTint();
  }

  @Test
  public void tintModeValues() {
    int[] values = {3, 5, 9, 14, 15, 16};
    PorterDuff.Mode[] modes = {
      PorterDuff.Mode.SRC_OVER, PorterDuff.Mode.SRC_IN, PorterDuff.Mode.SRC_ATOP,
      PorterDuff.Mode.MULTIPLY, PorterDuff.Mode.SCREEN, PorterDuff.Mode.ADD,
    };
    for (int i = 0; i < values.length; i++) {
      assertEquals(modes[i], DrawableSupport.parseTintMode(values[i], null));
    }
    // 4 is not one of the six codes, so the fallback comes back unchanged; -1 with a null fallback
    // gives null.
    assertEquals(PorterDuff.Mode.DARKEN, DrawableSupport.parseTintMode(4, PorterDuff.Mode.DARKEN));
    assertNull(DrawableSupport.parseTintMode(-1, null));
  }
}
