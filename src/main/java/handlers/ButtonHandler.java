package handlers;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog button that only closes the dialog (kind 7: the battery dialog's cancel).
 */
public final class ButtonHandler implements MaterialDialog.SingleButtonCallback {
    public final int kind;

    public ButtonHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        dialog.dismiss();
    }
}
