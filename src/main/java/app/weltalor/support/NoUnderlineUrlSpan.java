/*
 * Draws a link with the parent span's styling but no underline. Underlining is switched off after
 * the parent sets it.
 */
package app.weltalor.support;

import android.text.TextPaint;
import android.text.style.URLSpan;

public final class NoUnderlineUrlSpan extends URLSpan {
    public NoUnderlineUrlSpan(String string) {
        super(string);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setUnderlineText(false);
    }
}
