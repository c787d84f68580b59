/*
 * Reports a NestedScrollView to accessibility services as a ScrollView and carries out their
 * page-scroll requests. Events and node info carry the scroll position and range. Forward/down and
 * backward/up actions are offered only while the view is enabled and has room to move that way.
 * performAccessibilityAction lets the base class try first, then smooth-scrolls by one page, the
 * visible height less padding.
 */
package app.ui.core;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

import accessibility.NodeAction;
import accessibility.NodeInfo;
import app.weltalor.ui.AccessibilityDelegateBase;

public final class NestedScrollAccessibilityDelegate extends AccessibilityDelegateBase
{

    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent)
    {
        super.onInitializeAccessibilityEvent(view, accessibilityEvent);
        NestedScrollView scrollView = (NestedScrollView)view;
        accessibilityEvent.setClassName(ScrollView.class.getName());
        boolean scrollable;
        // Only a positive scroll range, meaning content taller than the view, marks the event
        // scrollable.
        if (scrollView.getScrollRange() > 0)
        {
            scrollable = true;
        } else
        {
            scrollable = false;
        }
        accessibilityEvent.setScrollable(scrollable);
        accessibilityEvent.setScrollX(scrollView.getScrollX());
        accessibilityEvent.setScrollY(scrollView.getScrollY());
        accessibilityEvent.setMaxScrollX(scrollView.getScrollX());
        accessibilityEvent.setMaxScrollY(scrollView.getScrollRange());
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, NodeInfo nodeInfo)
    {
        AccessibilityNodeInfo info = nodeInfo.info;
        // Base node info comes from originalDelegate before the scroll details are added on top.
        originalDelegate.onInitializeAccessibilityNodeInfo(view, info);
        NestedScrollView scrollView = (NestedScrollView)view;
        nodeInfo.setClassName(ScrollView.class.getName());
        if (scrollView.isEnabled())
        {
            int scrollRange = scrollView.getScrollRange();
            if (scrollRange > 0)
            {
                info.setScrollable(true);
                // Example: with range 500, scrollY 0 offers only forward and down, scrollY 500
                // only backward and up, and scrollY 200 all four.
                if (scrollView.getScrollY() > 0)
                {
                    nodeInfo.addAction(NodeAction.ACTION_SCROLL_BACKWARD);
                    nodeInfo.addAction(NodeAction.ACTION_SCROLL_UP);
                }
                if (scrollView.getScrollY() < scrollRange)
                {
                    nodeInfo.addAction(NodeAction.ACTION_SCROLL_FORWARD);
                    nodeInfo.addAction(NodeAction.ACTION_SCROLL_DOWN);
                }
            }
        }
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle bundle)
    {
        if (super.performAccessibilityAction(view, action, bundle))
        {
            return true;
        }
        NestedScrollView scrollView = (NestedScrollView)view;
        if (!scrollView.isEnabled())
        {
            return false;
        }
        int height = scrollView.getHeight();
        Rect rect = new Rect();
        // When the view has no transform and is at least partly on screen, its visible height is
        // used as the page size instead of the full height.
        if (scrollView.getMatrix().isIdentity() && scrollView.getGlobalVisibleRect(rect))
        {
            height = rect.height();
        }
        int target;
        switch (action)
        {
        // 4096 and 8192 are the platform's ACTION_SCROLL_FORWARD and ACTION_SCROLL_BACKWARD
        // values, paired here with the down and up action ids.
        case 4096:
        case android.R.id.accessibilityActionScrollDown:
            // Example: height 800, padding 20 at top and bottom, scrollY 100 and range 1000 give
            // min(860, 1000), a target of 860.
            target = Math.min(scrollView.getScrollY() + height - scrollView.getPaddingBottom() - scrollView.getPaddingTop(), scrollView.getScrollRange());
            if (target != scrollView.getScrollY())
            {
                // The x delta also returns any horizontal offset to 0. When the target equals the
                // current position, as at either end, false is returned.
                scrollView.smoothScrollBy(0 - scrollView.getScrollX(), target - scrollView.getScrollY(), true);
                return true;
            } else
            {
                return false;
            }

        case 8192:
        case android.R.id.accessibilityActionScrollUp:
            target = Math.max(scrollView.getScrollY() - (height - scrollView.getPaddingBottom() - scrollView.getPaddingTop()), 0);
            if (target != scrollView.getScrollY())
            {
                scrollView.smoothScrollBy(0 - scrollView.getScrollX(), target - scrollView.getScrollY(), true);
                return true;
            } else
            {
                return false;
            }

        default:
            return false;
        }
    }
}
