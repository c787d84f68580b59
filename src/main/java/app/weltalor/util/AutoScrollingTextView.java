/*
 * A TextView that always reports itself focused, so its marquee keeps scrolling, and ignores
 * focus-loss events. Its setText turns inline markup like [img src=NAME color=ATTR alpha=N/] into
 * image spans. Each image is the named drawable, tinted with a color resolved from the named theme
 * attribute, sized 44x44 and given the alpha. The processed text is always handed to TextView as
 * spannable.
 */
package app.weltalor.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import app.weltalor.WeltaLorApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoScrollingTextView extends TextView {

  public static final Spannable.Factory SPANNABLE_FACTORY = Spannable.Factory.getInstance();

  public AutoScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public final boolean isFocused() {
    //Returning always true makes sure that the text always auto scrolls
    return true;
  }

  @Override
  public final void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public final void onWindowFocusChanged(boolean focused) {
    // Window focus loss is also swallowed for the same reason; only gains are passed on.
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }

  @Override
  public final void setText(CharSequence text, BufferType bufferType) {
    Context context = getContext();
    // For example, "[img src=ic_play color=colorAccent alpha=255/]" matches with groups ic_play,
    // colorAccent and 255. The \Q...\E blocks quote the literal brackets, spaces and equals signs.
    Pattern pattern = Pattern
        .compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q color=\\E([a-zA-Z0-9_]+?)\\Q alpha=\\E" +
            "([0-9]+?)\\Q/]\\E");
    // Spans are edited on this spannable built from the input, and it is what finally reaches
    // TextView.
    Spannable spannable = SPANNABLE_FACTORY.newSpannable(text);
    Matcher matcher = pattern.matcher(spannable);
    while (matcher.find()) {
      // remove old spans
      boolean allGood = true;
      // only replace the match if every image span in it lies fully inside it
      for (final ImageSpan span : spannable
          .getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
        if (spannable.getSpanStart(span) >= matcher.start() &&
            spannable.getSpanEnd(span) <= matcher.end()) {
          spannable.removeSpan(span);
        } else {
          // A span that reaches outside the match leaves allGood false, so no new image span is
          // set for this match.
          allGood = false;
          break;
        }
      }
      CharSequence imageSourceResourceName = spannable
          .subSequence(matcher.start(1), matcher.end(1));
      CharSequence colorName = spannable
          .subSequence(matcher.start(2), matcher.end(2));
      String colorNameStr = colorName.toString().trim();
      CharSequence alpha = spannable
          .subSequence(matcher.start(3), matcher.end(3));
      // The alpha group holds only digits, so parseInt fails only past int range.
      // Drawable.setAlpha expects 0 to 255.
      int alphaInt = Integer.parseInt(alpha.toString().trim());
      // get the resource ids from the names
      int drawableId = context.getResources().getIdentifier(imageSourceResourceName.toString(),
          "drawable", context.getPackageName());
      // getIdentifier returns 0 when no resource of that name and type exists in the package.
      int attrId = context.getResources().getIdentifier(colorNameStr, "attr", context
          .getPackageName());
      if (allGood) {
        int attrColor;
        TypedValue outValue = new TypedValue();
        // The attribute is resolved against the application theme, not this view's context, and
        // the raw data is used as the tint color.
        WeltaLorApplication.getAppContext().getTheme().resolveAttribute(attrId, outValue, true);
        attrColor = outValue.data;
        // mutate so the tint does not affect other uses of the drawable
        Drawable imageDrawable = WeltaLorApplication.getAppContext()
            .getDrawable(
                drawableId).mutate();
        imageDrawable.setTint(attrColor);
        imageDrawable = imageDrawable.mutate();
        // Bounds are fixed at 44x44 pixels regardless of text size.
        imageDrawable.setBounds(0, 0, 44, 44);
        imageDrawable.setAlpha(alphaInt);
        // set new span
        spannable.setSpan(new ImageSpan(imageDrawable, ImageSpan.ALIGN_BASELINE),
            matcher.start(), matcher.end(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    // The text is stored as SPANNABLE whatever buffer type the caller asked for.
    super.setText(spannable, BufferType.SPANNABLE);
  }
}
