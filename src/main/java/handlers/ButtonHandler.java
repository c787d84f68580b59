package handlers;

import dialogs.PlayerCallback;
import dialogs.PlayerEvent;

/**
 * Dialog button that only closes the dialog (kind 7: the battery dialog's cancel).
 */
public final class ButtonHandler implements PlayerCallback {
    public final int kind;

    public ButtonHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onButtonClick(PlayerEvent dialog) {
        dialog.dismiss();
    }
}
