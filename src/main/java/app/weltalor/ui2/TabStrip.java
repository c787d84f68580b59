/*
 * Draws the tab decorations itself on top of the child title views that LinearLayout lays out. The
 * owner writes selectedPosition and selectionOffset directly and then has to trigger a redraw,
 * because writing these fields does not invalidate. The color setters, by contrast, invalidate on
 * their own. On each onDraw, the indicator's edges and color are interpolated between the selected
 * tab and the next one. The border and dividers are then painted, with every size converted from
 * dips to pixels once in the constructor.
 */
package app.weltalor.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab titles under a SlidingTabLayout. It draws a thin bottom border, the selection
 * indicator under the tab at selectedPosition (moved selectionOffset of the way to the next tab)
 * and dividers between tabs.
 */
public class TabStrip extends LinearLayout {
    private static final int BOTTOM_BORDER_THICKNESS_DIPS = 0;
    /**
     * Alpha 0x26 is 38 of 255, about 15% opacity. It is applied over the theme foreground color.
     */
    private static final byte BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int DIVIDER_THICKNESS_DIPS = 1;
    /**
     * Fraction of the strip height used for each divider, clamped to 0..1 in onDraw. At 0.5, a
     * 48px strip gets 24px dividers.
     */
    private static final float DIVIDER_HEIGHT = 0.5f;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final Paint dividerPaint;

    /**
     * Must be a valid child index whenever the strip has children, because onDraw reads that
     * child's edges.
     */
    public int selectedPosition;
    /**
     * Fraction, from 0 to 1, of the way the indicator has moved toward the next tab.
     */
    public float selectionOffset;

    /**
     * Colors are chosen by tab index modulo array length, so an array of two alternates between
     * tabs. Both arrays must be non-empty.
     */
    private int[] indicatorColors = {0xFF33B5E5};
    private int[] dividerColors = {0x20FFFFFF};

    public TabStrip(Context context) {
        this(context, null);
    }

    public TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default. Without this call, none of the decorations are drawn.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density;
        final TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForeground = outValue.data;
        // Dips times density, truncated to whole pixels. For example, 3 dips at density 2.0 gives
        // 6px.
        this.bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        this.bottomBorderPaint = new Paint();
        this.bottomBorderPaint.setColor(setColorAlpha(themeForeground, BOTTOM_BORDER_COLOR_ALPHA));
        this.selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        this.selectedIndicatorPaint = new Paint();
        this.dividerPaint = new Paint();
        this.dividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
    }

    public void setSelectedIndicatorColors(int... colors) {
        this.indicatorColors = colors;
        invalidate();
    }

    public void setDividerColors(int... colors) {
        this.dividerColors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, DIVIDER_HEIGHT), 1f) * height);
        if (childCount > 0) {
            final View selectedTitle = getChildAt(this.selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = this.indicatorColors[this.selectedPosition % this.indicatorColors.length];
            // The last tab has no next tab to move toward, so the indicator stays on it whatever
            // the offset is.
            if (this.selectionOffset > 0f && this.selectedPosition < childCount - 1) {
                final int nextColor = this.indicatorColors[(this.selectedPosition + 1) % this.indicatorColors.length];
                if (color != nextColor) {
                    // The next tab's color is given weight selectionOffset. At offset 0.25, the
                    // result is 25% next color and 75% current color.
                    color = blendColors(nextColor, color, this.selectionOffset);
                }
                final View nextTitle = getChildAt(this.selectedPosition + 1);
                // Linear interpolation of the edges. With current left 0, next left 200 and offset
                // 0.25, left becomes 50.
                left = (int) (this.selectionOffset * nextTitle.getLeft() + (1.0f - this.selectionOffset) * left);
                right = (int) (this.selectionOffset * nextTitle.getRight() + (1.0f - this.selectionOffset) * right);
            }
            this.selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - this.selectedIndicatorThickness, right, height, this.selectedIndicatorPaint);
        }
        canvas.drawRect(0, height - this.bottomBorderThickness, getWidth(), height, this.bottomBorderPaint);
        // Centers the dividers vertically. Height 48 with 24px dividers gives a top of 12.
        final int separatorTop = (height - dividerHeightPx) / 2;
        // Draws one divider at the right edge of each tab except the last one, so n tabs get n−1
        // dividers.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = getChildAt(i);
            this.dividerPaint.setColor(this.dividerColors[i % this.dividerColors.length]);
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, this.dividerPaint);
        }
    }

    private static int setColorAlpha(int color, byte alpha) {
        // Keeps the RGB channels and replaces only the alpha.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** ratio 1.0 gives color1, 0.0 gives color2. */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Channels are truncated to integers. The result is always opaque, because the inputs'
        // alpha is dropped.
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
