// Stand-in for material-dialogs' MaterialDialog.Builder (not served: AAR only). The one dialog
// builder of the app, built on android.app.AlertDialog (see PlayerEvent).
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

public class AlertDialogBuilder {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public CharSequence neutralText;
    public Drawable icon;
    public View contentView;
    public boolean wrapInScrollView;
    public PlayerCallback positiveListener;
    public PlayerCallback negativeListener;
    public PlayerCallback neutralListener;
    public PlayerCallback anyListener;
    public DialogInterface.OnCancelListener cancelListener;
    public boolean cancelable = true;
    public boolean canceledOnTouchOutside = true;
    /** autoDismiss: a button press closes the dialog. */
    public boolean dismissOnNavigate = true;
    /** Buttons stacked vertically. */
    public boolean stackButtons;
    /** Indeterminate progress spinner as content. */
    public boolean progress;
    public CharSequence inputHint;
    public CharSequence inputPrefill;
    public TextChangedCallback inputCallback;
    public int inputMinLength = -1;
    public int inputMaxLength = -1;
    public int inputType = -1;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialogBuilder setTitle(int resId) {
        this.title = context.getText(resId);
        return this;
    }

    public AlertDialogBuilder setMessage(int resId) {
        this.message = context.getText(resId);
        return this;
    }

    public AlertDialogBuilder setMessage(int resId, Object... formatArgs) {
        this.message = context.getString(resId, formatArgs);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int resId) {
        this.positiveText = context.getText(resId);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int resId) {
        this.negativeText = context.getText(resId);
        return this;
    }

    public AlertDialogBuilder setNeutralButton(int resId) {
        this.neutralText = context.getText(resId);
        return this;
    }

    public AlertDialogBuilder setView(View view, boolean wrapInScrollView) {
        this.contentView = view;
        this.wrapInScrollView = wrapInScrollView;
        return this;
    }

    public AlertDialogBuilder setProgress() {
        this.progress = true;
        return this;
    }

    public AlertDialogBuilder setInput(CharSequence hint, CharSequence prefill, TextChangedCallback callback) {
        this.inputHint = hint;
        this.inputPrefill = prefill;
        this.inputCallback = callback;
        return this;
    }

    public AlertDialogBuilder setInputRange(int minLength, int maxLength) {
        this.inputMinLength = minLength;
        this.inputMaxLength = maxLength;
        return this;
    }

    public PlayerEvent show() {
        PlayerEvent dialog = new PlayerEvent(this);
        dialog.show();
        return dialog;
    }
}
