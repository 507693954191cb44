/*
 * Reads an ImageView's styled attributes to load a drawable when the view has none and to set the
 * view's image tint list and tint mode. Separately, it re-applies a stored tint to the view's
 * current drawable using the view's current drawable state. Both paths first pass the drawable
 * through DrawableSupport.fixDrawable; tint and resourceId are public fields that callers set.
 */
package app.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import compat.ViewAttributes;
import res.Styleable;
import resources.DrawableLoader;

public final class ImageHelper {
   public final ImageView view;
   public TintState tint;
   public int resourceId = 0;

   public ImageHelper(ImageView view) {
      this.view = view;
   }

   /**
    * Tinting uses the drawable state at the time of this call; a missing drawable or a null tint
    * makes this a no-op.
    */
   public final void applyTint() {
      Drawable drawable = view.getDrawable();
      if (drawable != null) {
         DrawableSupport.fixDrawable(drawable);
      }

      if (drawable != null) {
         if (tint != null) {
            DrawableTinter.tintDrawable(drawable, tint, view.getDrawableState());
         }
      }
   }

   public final void loadAttributes(AttributeSet set, int defStyleAttr) {
      Context context = view.getContext();
      int[] attributes = Styleable.imageView;
      TypedArray a = context.obtainStyledAttributes(set, attributes, defStyleAttr, 0);
      ViewAttributes.saveAttributeData(view, view.getContext(), attributes, set, a, defStyleAttr, 0);
      try {
         Drawable drawable = view.getDrawable();
         if (drawable == null) {
            // -1 marks the attribute as absent, so the styled resource is loaded only when the
            // view has no drawable; a drawable already on the view wins.
            int id = a.getResourceId(1, -1);
            if (id != -1) {
               drawable = DrawableLoader.load(view.getContext(), id);
               if (drawable != null) {
                  view.setImageDrawable(drawable);
               }
            }
         }

         if (drawable != null) {
            DrawableSupport.fixDrawable(drawable);
         }

         if (a.hasValue(2)) {
            view.setImageTintList(a.getColorStateList(2));
         }

         if (a.hasValue(3)) {
            view.setImageTintMode(DrawableSupport.parseTintMode(a.getInt(3, -1), null));
         }
      } finally {
         a.recycle();
      }
   }
}
