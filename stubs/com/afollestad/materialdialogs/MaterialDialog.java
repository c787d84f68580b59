// Stand-in for material-dialogs' MaterialDialog (not served: AAR only): the one dialog type of the
// app, an android.app.AlertDialog built from a Builder.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

/**
 * Built on android.app.AlertDialog, with the platform's layout and buttons; the library's
 * MaterialDialog derives from android.app.Dialog through its own base class and inflates its own
 * layout.
 */
public class MaterialDialog extends AlertDialog {
    public final Builder builder;
    public View positiveButton;
    public EditText inputView;
    /** The button last pressed (DialogInterface.BUTTON_*). */
    public int which;

    public MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        if (builder.title != null) setTitle(builder.title);
        if (builder.icon != null) setIcon(builder.icon);
        if (builder.message != null) setMessage(builder.message);
        View content = builder.contentView;
        if (builder.progress) {
            // Only an indeterminate spinner is offered; the library's progress dialogs can also be
            // determinate with a maximum.
            content = new ProgressBar(context);
            ((ProgressBar) content).setIndeterminate(true);
        }
        if (builder.inputCallback != null) {
            inputView = new EditText(context);
            if (builder.inputType != -1) inputView.setInputType(builder.inputType);
            inputView.setHint(builder.inputHint);
            if (builder.inputPrefill != null) inputView.setText(builder.inputPrefill);
            content = inputView;
            if (builder.positiveText == null) builder.positiveText = context.getText(android.R.string.ok);
        }
        if (content != null) {
            int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(content);
                content = scrollView;
            }
            setView(content, pad, pad / 2, pad, 0);
        }
        DialogInterface.OnClickListener none = null;
        if (builder.positiveText != null) setButton(BUTTON_POSITIVE, builder.positiveText, none);
        if (builder.negativeText != null) setButton(BUTTON_NEGATIVE, builder.negativeText, none);
        if (builder.neutralText != null) setButton(BUTTON_NEUTRAL, builder.neutralText, none);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        setOnCancelListener(builder.cancelListener);
        create();
        positiveButton = bind(BUTTON_POSITIVE, builder.positiveListener);
        bind(BUTTON_NEGATIVE, builder.negativeListener);
        bind(BUTTON_NEUTRAL, builder.neutralListener);
        // Buttons stack only when asked, by turning the platform button bar vertical; the library
        // by default stacks them whenever they do not fit side by side.
        if (builder.stackButtons && positiveButton != null && positiveButton.getParent() instanceof LinearLayout) {
            ((LinearLayout) positiveButton.getParent()).setOrientation(LinearLayout.VERTICAL);
        }
        if (inputView != null) {
            inputView.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    checkInputRange();
                }
            });
            checkInputRange();
        }
    }

    private View bind(final int which, final SingleButtonCallback callback) {
        Button button = getButton(which);
        if (button == null || button.getVisibility() != View.VISIBLE) {
            return button;
        }
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MaterialDialog.this.which = which;
                if (which == BUTTON_POSITIVE && builder.inputCallback != null) {
                    builder.inputCallback.onTextChanged(inputView.getText());
                }
                if (callback != null) callback.onButtonClick(MaterialDialog.this);
                if (builder.anyListener != null) builder.anyListener.onButtonClick(MaterialDialog.this);
                if (builder.dismissOnNavigate) dismiss();
            }
        });
        return button;
    }

    private void checkInputRange() {
        if (positiveButton == null) return;
        int length = inputView.getText().length();
        boolean ok = (builder.inputMinLength <= 0 || length >= builder.inputMinLength)
                && (builder.inputMaxLength <= 0 || length <= builder.inputMaxLength);
        // Out-of-range input only disables the positive button and no length counter is shown,
        // unlike the library, which also displays the current and allowed lengths.
        positiveButton.setEnabled(ok);
    }

    public final EditText getInputEditText() {
        return inputView;
    }

    // Stand-in for material-dialogs' MaterialDialog.Builder (not served: AAR only). The one dialog
    // builder of the app, built on android.app.AlertDialog (see MaterialDialog).
    public static class Builder {
        public final Context context;
        public CharSequence title;
        public CharSequence message;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public CharSequence neutralText;
        public Drawable icon;
        public View contentView;
        public boolean wrapInScrollView;
        public SingleButtonCallback positiveListener;
        public SingleButtonCallback negativeListener;
        public SingleButtonCallback neutralListener;
        public SingleButtonCallback anyListener;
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
        public InputCallback inputCallback;
        public int inputMinLength = -1;
        public int inputMaxLength = -1;
        public int inputType = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int resId) {
            this.title = context.getText(resId);
            return this;
        }

        public Builder setMessage(int resId) {
            this.message = context.getText(resId);
            return this;
        }

        public Builder setMessage(int resId, Object... formatArgs) {
            this.message = context.getString(resId, formatArgs);
            return this;
        }

        public Builder setPositiveButton(int resId) {
            this.positiveText = context.getText(resId);
            return this;
        }

        public Builder setNegativeButton(int resId) {
            this.negativeText = context.getText(resId);
            return this;
        }

        public Builder setNeutralButton(int resId) {
            this.neutralText = context.getText(resId);
            return this;
        }

        public Builder setView(View view, boolean wrapInScrollView) {
            this.contentView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder setProgress() {
            this.progress = true;
            return this;
        }

        public Builder setInput(CharSequence hint, CharSequence prefill, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        public Builder setInputRange(int minLength, int maxLength) {
            this.inputMinLength = minLength;
            this.inputMaxLength = maxLength;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }

    // Stand-in for material-dialogs' MaterialDialog.SingleButtonCallback (not served: AAR only):
    // the one button callback of the app's dialog builder (MaterialDialog.Builder).
    public interface SingleButtonCallback {
        /**
         * The library's callback also receives the pressed DialogAction; here the pressed button
         * is read from the dialog's which field instead.
         */
        void onButtonClick(MaterialDialog dialog);
    }

    // Stand-in for material-dialogs' MaterialDialog.InputCallback (not served: AAR only): receives the
    // text of the dialog's input field when the positive button is pressed.
    public interface InputCallback {
        /**
         * The library's InputCallback.onInput also receives the dialog.
         */
        void onTextChanged(Editable input);
    }
}
