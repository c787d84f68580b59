// Stand-in for AppCompat's Toolbar.ExpandedActionViewMenuPresenter (not served): the item whose action
// view is expanded, if any.
package widget;

import menu.MenuItemModel;

public final class ExpandedActionHolder {
    public MenuItemModel expandedItem;
}
