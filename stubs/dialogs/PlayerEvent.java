// Stand-in for material-dialogs' MaterialDialog (not served: AAR only): the one dialog type of the
// app, an android.app.AlertDialog built from an AlertDialogBuilder.
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

public class PlayerEvent extends AlertDialog {
    public final AlertDialogBuilder builder;
    public View positiveButton;
    public EditText inputView;
    /** The button last pressed (DialogInterface.BUTTON_*). */
    public int which;

    public PlayerEvent(AlertDialogBuilder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        if (builder.title != null) setTitle(builder.title);
        if (builder.icon != null) setIcon(builder.icon);
        if (builder.message != null) setMessage(builder.message);
        View content = builder.contentView;
        if (builder.progress) {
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

    private View bind(final int which, final PlayerCallback callback) {
        Button button = getButton(which);
        if (button == null || button.getVisibility() != View.VISIBLE) {
            return button;
        }
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayerEvent.this.which = which;
                if (which == BUTTON_POSITIVE && builder.inputCallback != null) {
                    builder.inputCallback.onTextChanged(inputView.getText());
                }
                if (callback != null) callback.onButtonClick(PlayerEvent.this);
                if (builder.anyListener != null) builder.anyListener.onButtonClick(PlayerEvent.this);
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
        positiveButton.setEnabled(ok);
    }

    public final EditText getInputEditText() {
        return inputView;
    }
}
