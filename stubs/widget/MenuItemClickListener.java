// Stand-in for AppCompat's Toolbar.OnMenuItemClickListener as merged with MenuBuilder.Callback (not served).
package widget;

import android.view.MenuItem;

import menu.MenuModel;

public interface MenuItemClickListener {
    boolean onMenuItemSelected(MenuModel menu, MenuItem item);
}
