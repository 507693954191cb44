package app.image;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class DrawableTinter {
   private DrawableTinter() {
   }

   /** Filters the drawable with the list's colour for the state, in the mode (SRC_IN when none). */
   public static void tintDrawable(Drawable drawable, TintState tint, int[] state) {
      ColorStateList list = tint.tintList;
      if (list == null) {
         return;
      }
      PorterDuff.Mode mode = tint.tintMode != null ? tint.tintMode : PorterDuff.Mode.SRC_IN;
      drawable.setColorFilter(new PorterDuffColorFilter(list.getColorForState(state, list.getDefaultColor()), mode));
   }
}
