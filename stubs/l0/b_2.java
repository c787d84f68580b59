// Stand-in for Android-Rate's "any button" listener of the rating prompt (the app's fork, not
// served): tells the singleton's callback which button was pressed.
package l0;

import dialogs.PlayerCallback;
import dialogs.PlayerEvent;
import rating.SessionState;

public final class b_2 implements PlayerCallback {
    public final SessionState rate;

    public b_2(SessionState rate) {
        this.rate = rate;
    }

    @Override
    public void onButtonClick(PlayerEvent dialog) {
        if (rate.callback != null) {
            rate.callback.onClickButton(dialog.which);
        }
    }
}
