// Stand-in for AppCompat's MenuPresenter (not served): only its Callback.
package androidx.appcompat.view.menu;

public interface MenuPresenter {

    // Stand-in for AppCompat's MenuPresenter.Callback (not served).
    public interface Callback {
        void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

        boolean onOpenMenu(MenuBuilder subMenu);
    }
}
