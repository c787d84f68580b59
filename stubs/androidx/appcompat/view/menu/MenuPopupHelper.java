// Stand-in for AppCompat's MenuPopupHelper (not served): the popup showing a menu.
package androidx.appcompat.view.menu;

import android.widget.PopupWindow;

public class MenuPopupHelper {
    public PopupWindow popup;

    public boolean isShowing() {
        return this.popup != null && this.popup.isShowing();
    }
}
