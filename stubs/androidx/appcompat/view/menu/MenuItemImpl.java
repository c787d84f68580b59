// Stand-in for AppCompat's MenuItemImpl (not served): a menu item whose action view can expand.
package androidx.appcompat.view.menu;

import android.view.MenuItem;

public interface MenuItemImpl extends MenuItem {
}
