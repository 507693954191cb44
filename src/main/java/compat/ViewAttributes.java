package compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public final class ViewAttributes {
   private ViewAttributes() {
   }

   /** Keeps the attribute data for the layout inspector, where the platform has it (API 29+). */
   public static void saveAttributeData(View view, Context context, int[] styleable, AttributeSet attrs, TypedArray array, int defStyleAttr, int defStyleRes) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         view.saveAttributeDataForStyleable(context, styleable, attrs, array, defStyleAttr, defStyleRes);
      }
   }
}
