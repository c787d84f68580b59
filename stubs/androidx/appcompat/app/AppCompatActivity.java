// Stand-in for AppCompat's AppCompatActivity (not served: AAR only). Its constructor registrations
// ("androidx:appcompat" saved state, the context listener) are inlined in the subclass, so it only owns
// the delegate (r()) and routes title changes and menu invalidation through it.
package androidx.appcompat.app;

import android.view.KeyEvent;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private AppCompatDelegateImpl delegate;

    /** getDelegate(). */
    public final AppCompatDelegateImpl r() {
        if (this.delegate == null) {
            this.delegate = new AppCompatDelegateImpl(this);
        }
        return this.delegate;
    }

    @Override
    public void invalidateOptionsMenu() {
        this.r().b();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        this.r().setTitle(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.r().onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && this.r().w != null && this.r().w.onKeyUp(event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        if (this.r().w != null && this.r().w.performShortcut(keyCode, event)) {
            return true;
        }
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public void openOptionsMenu() {
        if (this.r().w == null || !this.r().w.hideOverflowMenu()) {
            super.openOptionsMenu();
        }
    }

    @Override
    public void closeOptionsMenu() {
        if (this.r().w == null || !this.r().w.hasExpandedMenu()) {
            super.closeOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        if (this.r().w != null && this.r().w.collapseActionView()) {
            return;
        }
        super.onBackPressed();
    }

    /** 108 is the support action bar's panel: its menu visibility goes to the action bar. */
    @Override
    public boolean onMenuOpened(int featureId, android.view.Menu menu) {
        if (featureId == 108 && this.r().w != null) {
            this.r().w.setWindowFocus(true);
            return true;
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, android.view.Menu menu) {
        if (featureId == 108 && this.r().w != null) {
            this.r().w.setWindowFocus(false);
            return;
        }
        super.onPanelClosed(featureId, menu);
    }
}
