// Stand-in for AppCompat's ToolbarWidgetWrapper (not served): the action-bar view state of a toolbar.
package androidx.appcompat.widget;

import android.view.Window;

public final class ToolbarWidgetWrapper {
    public final Toolbar toolbar;
    public Window.Callback callback;
    public boolean titleSet;
    public CharSequence title;
    /** Action-bar display options; 8 = show title, 2 = show home, 1 = use logo, 4 = home as up. */
    public int displayOptions;

    public ToolbarWidgetWrapper(Toolbar toolbar, boolean style) {
        this.toolbar = toolbar;
        this.title = toolbar.getTitle();
        this.titleSet = this.title != null;
        int options = 8 | 2 | 1;
        if (toolbar.getNavigationIcon() != null) {
            options |= 4;
        }
        this.displayOptions = options;
    }
}
