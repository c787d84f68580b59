// Stand-in for AppCompat's MenuBuilder.Callback (not served).
package menu;

import android.view.MenuItem;

public interface MenuModeListener {
    boolean onMenuItemSelected(MenuModel menu, MenuItem item);

    void onMenuModeChange(MenuModel menu);
}
