// Stand-in for AndroidX CoordinatorLayout (not served: AAR only): a FrameLayout whose children may
// carry a Behavior (app:layout_behavior, a class name); before each draw, every behaviour is told
// about the children it depends on, and told when such a child is removed.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {

    public abstract static class Behavior {
        public Behavior() {
        }

        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return false;
        }

        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            return false;
        }

        public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public Behavior behavior;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("layout_behavior".equals(attrs.getAttributeName(i))) {
                    String name = attrs.getAttributeValue(i);
                    // Only a name with a leading dot gets the app package prefixed in this stub.
                    // Any other name goes to Class.forName as written, whereas CoordinatorLayout
                    // puts its own widget package before a name with no dot.
                    if (name.startsWith(".")) name = context.getPackageName() + name;
                    try {
                        behavior = (Behavior) Class.forName(name).getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                    } catch (Exception e) {
                        throw new RuntimeException("Could not inflate Behavior subclass " + name, e);
                    }
                }
            }
        }
    }

    private final ViewTreeObserver.OnPreDrawListener preDraw = new ViewTreeObserver.OnPreDrawListener() {
        public boolean onPreDraw() {
            dispatchDependentViewsChanged();
            return true;
        }
    };

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDraw);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(preDraw);
        super.onDetachedFromWindow();
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof FrameLayout.LayoutParams;
    }

    /**
     * On every pre-draw, this stub calls onDependentViewChanged for each child and every sibling
     * it depends on, in child index order, whether or not that sibling moved. CoordinatorLayout
     * walks children sorted by dependency and calls it only when a dependency's rectangle changed.
     */
    public void dispatchDependentViewsChanged() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Behavior behavior = behaviorOf(child);
            if (behavior == null) continue;
            for (int j = 0; j < getChildCount(); j++) {
                View dependency = getChildAt(j);
                if (dependency != child && behavior.layoutDependsOn(this, child, dependency)) {
                    behavior.onDependentViewChanged(this, child, dependency);
                }
            }
        }
    }

    @Override
    public void onViewRemoved(View removed) {
        super.onViewRemoved(removed);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Behavior behavior = behaviorOf(child);
            if (behavior != null && behavior.layoutDependsOn(this, child, removed)) {
                behavior.onDependentViewRemoved(this, child, removed);
            }
        }
    }

    private static Behavior behaviorOf(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params instanceof LayoutParams ? ((LayoutParams) params).behavior : null;
    }
}
