// Stand-in for Material's FloatingActionButton (not served: AAR only): an ImageButton on a round
// accent background; d(boolean) hides it, f(boolean) shows it.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(a.getColor(0, 0xFF1E88E5));
        a.recycle();
        setBackground(circle);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setElevation(pad / 2f);
    }

    /** hide(animate) */
    public void d(boolean animate) {
        setVisibility(GONE);
    }

    /** show(animate) */
    public void f(boolean animate) {
        setVisibility(VISIBLE);
    }
}
