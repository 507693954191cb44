package app.image;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class DrawableSupport {
   private static final int[] CHECKED = {android.R.attr.state_checked};
   private static final int[] EMPTY = {};

   private DrawableSupport() {
   }

   /**
    * On API 21, 29 and 30 a VectorDrawable can miss a state change; setting another state and
    * then its own back forces one. Elsewhere the drawable is left as it is.
    */
   public static void fixDrawable(Drawable drawable) {
      int sdk = Build.VERSION.SDK_INT;
      if (sdk == Build.VERSION_CODES.LOLLIPOP || sdk == Build.VERSION_CODES.Q
            || sdk == Build.VERSION_CODES.R) {
         int[] state = drawable.getState();
         drawable.setState(state.length == 0 ? CHECKED : EMPTY);
         drawable.setState(state);
      }
   }

   /** android:tintMode's values; anything else gives the fallback. */
   public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode fallback) {
      switch (value) {
         case 3:
            return PorterDuff.Mode.SRC_OVER;
         case 5:
            return PorterDuff.Mode.SRC_IN;
         case 9:
            return PorterDuff.Mode.SRC_ATOP;
         case 14:
            return PorterDuff.Mode.MULTIPLY;
         case 15:
            return PorterDuff.Mode.SCREEN;
         case 16:
            return PorterDuff.Mode.ADD;
         default:
            return fallback;
      }
   }
}
