package app.weltalor.sinks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import app.weltalor.util.CommonUtils;

import app.weltalor.chromecast.ChromecastSink;
import contexts.ContextHelper;
import views.InsetsController;
import views.ViewHelper;
import views.ViewInsetsHelper;

import java.util.WeakHashMap;

/**
 * Kind 0 disconnects a sink through its manager, passing the flag along. Kind 1 mutes or unmutes a
 * ChromecastSink. Any other kind shows the soft keyboard for a View, and the flag chooses the
 * insets-controller path first.
 */
public final class ViewActionTask implements Runnable {
    public final boolean flag;
    public final int kind;
    public final Object target;

    public ViewActionTask(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override public final void run() {
        int kind = this.kind;
        InsetsController insetsController = null;
        boolean flag = this.flag;
        Object target = this.target;
        switch (kind) {
            case 0:
                AudioSink sink = (AudioSink) target;
                SinkManagerBase manager = (SinkManagerBase) SinkManager.managers.get(sink.getClass());
                if (manager == null) {
                    CommonUtils.log(6, "No manager for type " + sink.getSinkPrefix() + " available!", null);
                } else {
                    manager.disconnectSink(sink, flag);
                }
                return;
            case 1:
                ChromecastSink.invokeMuteCommand((ChromecastSink) target, flag);
                return;
            default:
                View view = (View) target;
                if (flag) {
                    WeakHashMap weakHashMap = ViewHelper.viewMap;
                    // Below API 30 there is no window lookup from the view, so the hosting
                    // Activity is searched for instead.
                    if (Build.VERSION.SDK_INT < 30) {
                        // Walk up the context chain to find the hosting activity's window.
                        Context context = view.getContext();
                        while (true) {
                            // The walk stops at the first non-wrapper context. With no Activity or
                            // no window, the controller stays null.
                            if (!(context instanceof ContextWrapper)) {
                                break;
                            } else if (context instanceof Activity) {
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    insetsController = new InsetsController(window, view);
                                }
                                break;
                            } else {
                                context = ((ContextWrapper) context).getBaseContext();
                            }
                        }
                    } else {
                        insetsController = ViewInsetsHelper.getInsetsController(view);
                    }
                    if (insetsController != null) {
                        insetsController.impl.showKeyboard();
                        return;
                    }
                }
                // Fallback when the flag is false or no controller was found. 1 is
                // InputMethodManager.SHOW_IMPLICIT.
                InputMethodManager imm = ContextHelper.getSystemService(view.getContext(), InputMethodManager.class);
                imm.showSoftInput(view, 1);
                return;
        }
    }
}
