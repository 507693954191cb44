/*
 * Gives the image view's attribute index table a shorter name.
 */
package res;

import ir.garsalor.app.R;

public final class Styleable {
   private Styleable() {
   }

   /** 0 android:src, 1 srcCompat, 2 tint, 3 tintMode. */
   public static final int[] imageView = R.styleable.ImageHelper;
}
