/*
 * Stand-in for the styled-attribute reader that ImageHelper calls under its shortened name
 * androidx.emoji2.text.u: wraps the TypedArray of a view's attributes.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class u {
  /** The styled attributes. */
  public final TypedArray d_2;

  private u(TypedArray array) {
    d_2 = array;
  }

  public static u r(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
    return new u(context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
  }

  /** The attribute's colour state list, from a colour or a colour resource. */
  public ColorStateList l(int index) {
    return d_2.getColorStateList(index);
  }

  public void v() {
    d_2.recycle();
  }
}
