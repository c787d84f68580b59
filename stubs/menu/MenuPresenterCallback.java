// Stand-in for AppCompat's MenuPresenter.Callback (not served).
package menu;

public interface MenuPresenterCallback {
    void onCloseMenu(MenuModel menu, boolean allMenusAreClosing);

    boolean onOpenMenu(MenuModel subMenu);
}
