package app.weltalor.compat;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputContentInfo;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.g1_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.weltalor.util.CommonUtils;

import base.ServiceCallback;

import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

import coordinator.ChildBehavior;
import coordinator.CoordinatorLayoutParams;

import app.weltalor.fragments2.PreferencesFragment;

import app.multiscreen.ClipSource;

import listeners.CallbackHolder;

import menu.DispatchRunnable;
import menu.MenuEntry;
import menu.MenuHandler;
import menu.MenuItemModel;
import menu.MenuModeListener;
import menu.MenuModel;
import menu.MenuPresenterCallback;
import menu.SubMenuModel;

import oscompat.ResultCallback;

import profile.ProgressCallback;

import textview.TextViewHelper;

import viewcompat.ContentInfoProvider;
import app.weltalor.ui.ImeWindowInsetsController;
import viewcompat.InsetsListener;
import viewcompat.LegacyInsetsController;
import viewcompat.ViewSupport;
import viewcompat.WindowInsetsWrapper;

import widget.MenuCancelListener;
import widget.MenuDispatcher;
import widget.MenuItemClickListener;
import widget.OverflowMenuPresenter;
import widget.ToolbarHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One class plays many unrelated roles. `type` picks the branch in the switch-based methods, and
 * `delegate` is cast to whatever the called method expects. Calling a method meant for a different
 * role throws ClassCastException.
 */
public class CompatDelegate implements
    MenuDispatcher,
    MenuPresenterCallback,
    MenuModeListener,
    MenuCancelListener,
    InsetsListener,
    ContentInfoProvider,
    ClipSource,
    androidx.emoji2.text.p_2,
    ResultCallback,
    ProgressCallback,
    CallbackHolder,
    RegisterListener
{
    public int type;
    public final Object delegate;

    /**
     * Generic constructor. The caller must pair a type with a delegate of the class that type's
     * methods cast to.
     */
    public CompatDelegate(int type, Object delegate) {
        this.type = type;
        this.delegate = delegate;
    }

    public CompatDelegate(ServiceCallback serviceCallback) {
        this.type = 8;
        this.delegate = serviceCallback;
    }

    /**
     * Type 9 owns a fresh ConcurrentHashMap that no other object holds.
     */
    public CompatDelegate() {
        this.type = 9;
        this.delegate = new ConcurrentHashMap<>();
    }

    /**
     * On API 30 and up the IME-aware controller is used; below that, the legacy one. Both are
     * tagged type 12.
     */
    public CompatDelegate(View view) {
        this.type = 12;
        if (Build.VERSION.SDK_INT >= 30) {
            ImeWindowInsetsController imeWindowInsetsController = new ImeWindowInsetsController(view);
            imeWindowInsetsController.view = view;
            this.delegate = imeWindowInsetsController;
        } else {
            this.delegate = new LegacyInsetsController(view);
        }
    }

    /**
     * Also type 12, but built around an existing platform controller, so the wrapper's view stays
     * null.
     */
    public CompatDelegate(WindowInsetsController windowInsetsController) {
        this.type = 12;
        ImeWindowInsetsController imeWindowInsetsController = new ImeWindowInsetsController(null);
        imeWindowInsetsController.insetsController = windowInsetsController;
        this.delegate = imeWindowInsetsController;
    }

    /**
     * Rejects null before the helper is built.
     */
    public CompatDelegate(TextView textView) {
        this.type = 21;
        if (textView == null) {
            throw new NullPointerException("textView cannot be null");
        }
        this.delegate = new TextViewHelper(textView);
    }

    /**
     * The cast runs here, so a wrong object fails at construction rather than at first use. Type
     * 14 routes release, getUri, getAltUri and getDescription2 to InputContentInfo.
     */
    public CompatDelegate(Object object) {
        this.type = 14;
        this.delegate = (InputContentInfo) object;
    }

    /**
     * This sets the byte order on the caller's buffer itself. Other holders of the same buffer
     * also read big-endian from now on. readUnsignedInt relies on this order.
     */
    public CompatDelegate(ByteBuffer byteBuffer) {
        this.type = 20;
        this.delegate = byteBuffer;
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * getClass() serves as a null check: a null argument throws NullPointerException here.
     */
    public CompatDelegate(ContentInfo contentInfo) {
        this.type = 11;
        contentInfo.getClass();
        this.delegate = (ContentInfo) contentInfo;
    }

    public CompatDelegate(PreferencesFragment preferencesFragment) {
        this(28, preferencesFragment);
    }

    public static void broadcastLicenseUpdate() {
        Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_UPDATED_LICENSE_STATUS");
        android.support.v4.media.b_2.s(intent, intent);
    }

    public final void updateHost() {
        ((androidx.fragment.app.w_2) this.delegate).l.M();
    }

    /**
     * Masking widens to long without sign extension. Bytes FF FF FF FE read as int -2 and become
     * 4294967294.
     */
    public final long readUnsignedInt() {
        return ((ByteBuffer) this.delegate).getInt() & 0xFFFFFFFFL;
    }

    /**
     * Moves the position without reading. A negative n moves back. A target past the limit or
     * below zero throws IllegalArgumentException.
     */
    public final void skipBytes(int n) {
        ByteBuffer byteBuffer = (ByteBuffer) this.delegate;
        byteBuffer.position(byteBuffer.position() + n);
    }

    /**
     * A closing submenu first marks its parent item collapsed, then the outer callback, if any, is
     * told.
     */
    @Override
    public final void onCloseMenu(MenuModel menuBuilder, boolean bl) {
        if (menuBuilder instanceof SubMenuModel) {
            menuBuilder.getParentMenuItem().setExpandedState(false);
        }
        MenuPresenterCallback menuPresenterCallback = ((OverflowMenuPresenter) this.delegate).callback;
        if (menuPresenterCallback != null) {
            menuPresenterCallback.onCloseMenu(menuBuilder, bl);
        }
    }

    @Override
    public final int getItemCount(int n) {
        return -1;
    }

    @Override
    public final void onMenuModeChange(MenuModel menuBuilder) {
        MenuModeListener menuModeListener = ((ActionMenuView) this.delegate).D;
        if (menuModeListener != null) {
            menuModeListener.onMenuModeChange(menuBuilder);
        }
    }

    /**
     * Only type 14 asks the InputContentInfo for permission. Every other type must wrap a
     * ClipSource.
     */
    @Override
    public final void release() {
        switch (this.type) {
            default: {
                ((ClipSource) this.delegate).release();
                return;
            }
            case 14: 
        }
        ((InputContentInfo) this.delegate).requestPermission();
    }

    @Override
    public final Object e() {
        return this;
    }

    @Override
    public final ClipData getClip() {
        return ((ContentInfo) this.delegate).getClip();
    }

    @Override
    public final int getSourceFlagsNone() {
        return -1;
    }

    @Override
    public final WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper windowInsets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.delegate;
        // Equal insets skip all work, so repeated identical dispatches cause no extra layout
        // passes.
        if (!Objects.equals(coordinatorLayout.w, windowInsets)) {
            coordinatorLayout.w = windowInsets;
            // The layout stays out of drawing only when there is no top inset and no background.
            // For example, top inset 24 keeps drawing on.
            boolean bl = windowInsets.getSystemWindowInsetTop() > 0;
            coordinatorLayout.x_3 = bl;
            boolean bl2 = !(bl || coordinatorLayout.getBackground() != null);
            coordinatorLayout.setWillNotDraw(bl2);
            // Children that fit system windows and have a behavior receive the insets in child
            // order. The first behavior that consumes them stops the loop, so later children see
            // nothing.
            if (!windowInsets.impl.isConsumed()) {
                int n = coordinatorLayout.getChildCount();
                for (int n2 = 0; n2 < n; n2++) {
                    View view2 = coordinatorLayout.getChildAt(n2);
                    WeakHashMap viewMap = ViewSupport.viewMap;
                    if (view2.getFitsSystemWindows()) {
                        ChildBehavior behavior = ((CoordinatorLayoutParams) view2.getLayoutParams()).behavior;
                        if (behavior != null) {
                            windowInsets = behavior.onApplyWindowInsets(coordinatorLayout, view2, windowInsets);
                            if (windowInsets.impl.isConsumed()) {
                                break;
                            }
                        }
                    }
                }
            }
            // A layout is requested only when the insets changed.
            coordinatorLayout.requestLayout();
        }
        return windowInsets;
    }

    @Override
    public final void dispatchMenuItem(MenuModel menuBuilder, MenuItemModel menuItemImpl) {
        MenuHandler menuHandler = (MenuHandler) this.delegate;
        // A null token clears every pending callback on this handler, not just this menu's.
        menuHandler.handler.removeCallbacksAndMessages(null);
        int n = menuHandler.entries.size();
        int n2 = 0;
        while (true) {
            if (n2 >= n) {
                n2 = -1;
                break;
            }
            if (menuBuilder == ((MenuEntry) menuHandler.entries.get(n2)).menu) {
                break;
            }
            n2++;
        }
        // A menu not in the list is ignored, but pending dispatches were already cleared above.
        if (n2 == -1) {
            return;
        }
        // Takes the entry after the match, or null when the matched menu is last. For example,
        // with 3 entries and a match at index 2, index 3 yields null.
        n2++;
        MenuEntry menuEntry = n2 < menuHandler.entries.size() ? (MenuEntry) menuHandler.entries.get(n2) : null;
        DispatchRunnable dispatchRunnable = new DispatchRunnable(this, menuEntry, menuItemImpl, menuBuilder, 0);
        long l = SystemClock.uptimeMillis() + 200L;
        // The menu is the message token, so cancelMenuItem can remove exactly this post. It runs
        // 200 ms later on the uptime clock.
        menuHandler.handler.postAtTime(dispatchRunnable, menuBuilder, l);
    }

    @Override
    public final boolean onOpenMenu(MenuModel menuBuilder) {
        OverflowMenuPresenter menuPresenter = (OverflowMenuPresenter) this.delegate;
        MenuModel menuBuilder2 = menuPresenter.activeMenu;
        // Reopening the active menu is refused. Any other menu must be a SubMenuModel with a
        // non-null parent item, or this throws.
        if (menuBuilder == menuBuilder2) {
            return false;
        }
        ((SubMenuModel) menuBuilder).parentMenuItem.getClass();
        MenuPresenterCallback menuPresenterCallback = ((OverflowMenuPresenter) this.delegate).callback;
        return menuPresenterCallback != null ? menuPresenterCallback.onOpenMenu(menuBuilder) : false;
    }

    /**
     * Type 14 returns the link URI here. getAltUri returns the content URI.
     */
    @Override
    public final Uri getUri() {
        switch (this.type) {
            default: {
                return ((ClipSource) this.delegate).getUri();
            }
            case 14: 
        }
        return ((InputContentInfo) this.delegate).getLinkUri();
    }

    @Override
    public final int getFlags() {
        return ((ContentInfo) this.delegate).getFlags();
    }

    @Override
    public final void logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public final ContentInfo getContentInfo() {
        return (ContentInfo) this.delegate;
    }

    /**
     * Codes 6, 7 and 8 are logged as errors with `object` cast to Throwable, so callers must pass
     * a Throwable or null for them. The result code is always stored on the receiver afterwards.
     */
    @Override
    public final void reportResult(int n, Object object) {
        String string;
        switch (n) {
            default: {
                string = "";
                break;
            }
            case 1: {
                string = "RESULT_INSTALL_SUCCESS";
                break;
            }
            case 2: {
                string = "RESULT_ALREADY_INSTALLED";
                break;
            }
            case 3: {
                string = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            }
            case 4: {
                string = "RESULT_NOT_WRITABLE";
                break;
            }
            case 5: {
                string = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            }
            case 6: {
                string = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            }
            case 7: {
                string = "RESULT_IO_EXCEPTION";
                break;
            }
            case 8: {
                string = "RESULT_PARSE_EXCEPTION";
                break;
            }
            case 10: {
                string = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            }
            case 11: {
                string = "RESULT_DELETE_SKIP_FILE_SUCCESS";
            }
        }
        if (n != 6 && n != 7 && n != 8) {
            Log.d("ProfileInstaller", string);
        } else {
            Log.e("ProfileInstaller", string, (Throwable) object);
        }
        ((ProfileInstallReceiver) this.delegate).setResultCode(n);
    }

    @Override
    public final void operationFailed(DNSSDService dNSSDService, int n) {
        CommonUtils.log(6, "Failed to register DACP-server", null);
    }

    @Override
    public void onDismissed(int n) {
    }

    /**
     * On a match, the flag keeps its low two bits and sets the value 4, dropping higher bits (11
     * becomes 7). Returning false ends processing; true continues it.
     */
    @Override
    public final boolean q(CharSequence charSequence, int n, int n2, androidx.emoji2.text.y_2 y_2) {
        if (TextUtils.equals(charSequence.subSequence(n, n2), (String) this.delegate)) {
            y_2.c = y_2.c & 3 | 4;
            return false;
        }
        return true;
    }

    @Override
    public void onSelected(int n) {
    }

    @Override
    public final int getSource() {
        return ((ContentInfo) this.delegate).getSource();
    }

    @Override
    public final void serviceRegistered(DNSSDRegistration dNSSDRegistration, int n, String string, String string2, String string3) {
        CommonUtils.log(3, "DACP-server registered: " + string, null);
    }

    @Override
    public final ClipDescription getDescription2() {
        switch (this.type) {
            default: {
                return ((ClipSource) this.delegate).getDescription2();
            }
            case 14: 
        }
        return ((InputContentInfo) this.delegate).getDescription();
    }

    /**
     * Only type 11 prints the wrapped ContentInfo; other types use the default form.
     */
    @Override
    public final String toString() {
        switch (this.type) {
            default: {
                return super.toString();
            }
            case 11: 
        }
        return "ContentInfoCompat{" + (ContentInfo) this.delegate + "}";
    }

    @Override
    public final void cancelMenuItem(MenuModel menuBuilder, MenuItem menuItem) {
        ((MenuHandler) this.delegate).handler.removeCallbacksAndMessages(menuBuilder);
    }

    /**
     * True when the toolbar's menu or its click listener handles the item. False when no holder is
     * set. The listener is cast to ToolbarMenuCallback, so another listener type throws.
     */
    @Override
    public final boolean onMenuItemSelected(MenuModel menuBuilder, MenuItem menuItem) {
        ActionMenuView actionMenuView = (ActionMenuView) this.delegate;
        boolean bl = false;
        if (actionMenuView.I != null) {
            Toolbar toolbar = ((ToolbarHolder) actionMenuView.I).toolbar;
            if (!toolbar.O.J(menuItem)) {
                MenuItemClickListener clickListener = toolbar.Q;
                if (clickListener == null || !((ToolbarMenuCallback) clickListener).owner.windowCallback.onMenuItemSelected(0, menuItem)) {
                    return bl;
                }
            }
            bl = true;
        }
        return bl;
    }

    @Override
    public final void finishAction() {
        ((g1_2) this.delegate).a();
    }

    @Override
    public void onScrolled(int n, float f) {
    }

    @Override
    public final Object getTag() {
        return (InputContentInfo) this.delegate;
    }

    @Override
    public final Uri getAltUri() {
        switch (this.type) {
            default: {
                return ((ClipSource) this.delegate).getAltUri();
            }
            case 14: 
        }
        return ((InputContentInfo) this.delegate).getContentUri();
    }
}
