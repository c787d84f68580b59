// Stand-in for AppCompat's MenuItemImpl (not served): a menu item whose action view can expand.
package menu;

import android.view.MenuItem;

public interface MenuItemModel extends MenuItem {
}
