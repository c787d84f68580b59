// Stand-in for AppCompat's MenuBuilder type (not served): a menu that may belong to a parent item.
package menu;

import android.view.Menu;

public interface MenuModel extends Menu {
    MenuItemModel getParentMenuItem();
}
