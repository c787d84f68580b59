// Stand-in for Android-Rate's "any button" listener of the rating prompt (the app's fork, not
// served): tells the singleton's callback which button was pressed.
package l0;

import com.afollestad.materialdialogs.MaterialDialog;
import rating.SessionState;

public final class b_2 implements MaterialDialog.SingleButtonCallback {
    public final SessionState rate;

    public b_2(SessionState rate) {
        this.rate = rate;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        if (rate.callback != null) {
            rate.callback.onClickButton(dialog.which);
        }
    }
}
