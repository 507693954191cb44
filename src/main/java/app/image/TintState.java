package app.image;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/** A tint for a drawable: the colours by state and how they blend. */
public final class TintState {
   public ColorStateList tintList;
   public PorterDuff.Mode tintMode;
}
