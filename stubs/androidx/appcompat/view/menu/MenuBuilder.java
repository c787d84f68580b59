// Stand-in for AppCompat's MenuBuilder type (not served).
package androidx.appcompat.view.menu;

import android.view.Menu;
import android.view.MenuItem;

public interface MenuBuilder extends Menu {

    // Stand-in for AppCompat's MenuBuilder.Callback (not served).
    public interface Callback {
        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

        void onMenuModeChange(MenuBuilder menu);
    }
}
