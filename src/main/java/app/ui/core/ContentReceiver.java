/*
 * Inserts received clip items into the target TextView's text. The first usable item replaces the
 * current selection, and any later items are appended on new lines after the cursor. It returns
 * null, consuming the whole payload, except for source 2, which it hands back untouched.
 */
package app.ui.core;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.ContentInfo;
import android.view.OnReceiveContentListener;
import android.view.View;
import android.widget.TextView;

public final class ContentReceiver implements OnReceiveContentListener
{

    public final ContentInfo onReceiveContent(View view, ContentInfo payload)
    {
        if (Log.isLoggable("ReceiveContent", 3))
        {
            Log.d("ReceiveContent", (new StringBuilder("onReceive: ")).append(payload).toString());
        }
        // Returning the payload unchanged leaves all of it to the caller's default handling.
        if (payload.getSource() == 2)
        {
            return payload;
        }
        ContentInfo details = payload;
        ClipData clip = details.getClip();
        int flags = details.getFlags();
        TextView textView = (TextView)view;
        Editable editable = (Editable)textView.getText();
        Context context = textView.getContext();
        boolean replaced = false;
        for (int i = 0; i < clip.getItemCount(); i++)
        {
            ClipData.Item item = clip.getItemAt(i);
            CharSequence text;
            // flag 1: insert as plain text
            if ((flags & 1) != 0)
            {
                text = item.coerceToText(context);
                // Plain-text mode drops styling by turning spans into a String.
                if (text instanceof Spanned)
                {
                    text = text.toString();
                }
            } else
            {
                text = item.coerceToStyledText(context);
            }
            // Items with no text form are skipped and do not count as the first insert.
            if (text == null)
            {
                continue;
            }
            if (!replaced)
            {
                int selectionStart = Selection.getSelectionStart(editable);
                int selectionEnd = Selection.getSelectionEnd(editable);
                // Orders the bounds so a backward selection works, and lifts a missing selection,
                // reported as -1, to 0. For a selection from 7 back to 3, the range 3 to 7 is
                // replaced.
                int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                // Moving the cursor to the end first leaves it after the new text, where later
                // items are added.
                Selection.setSelection(editable, end);
                editable.replace(start, end, text);
                replaced = true;
            } else
            {
                editable.insert(Selection.getSelectionEnd(editable), "\n");
                editable.insert(Selection.getSelectionEnd(editable), text);
            }
        }

        return null;
    }
}
