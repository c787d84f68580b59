// Stand-in for AppCompat's MenuPopupHelper (not served): the popup showing a menu.
package menu;

import android.widget.PopupWindow;

public class PopupHelper {
    public PopupWindow popup;

    public boolean isShowing() {
        return this.popup != null && this.popup.isShowing();
    }
}
