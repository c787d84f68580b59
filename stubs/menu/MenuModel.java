// Stand-in for AppCompat's MenuBuilder type (not served).
package menu;

import android.view.Menu;

public interface MenuModel extends Menu {
}
