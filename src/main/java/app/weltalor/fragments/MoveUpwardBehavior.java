/*
 * Moves the attached view up by however much of a Snackbar is showing, and pads its top by the
 * same amount so its content stays in place. It resets both when the Snackbar is removed. The
 * coordinator calls onDependentViewChanged on each Snackbar move, and the offset is recomputed
 * from scratch every time.
 */
package app.weltalor.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar.SnackbarLayout;

/**
 * Snackbar's behavior that moves a view upwards as a Snackbar slides
 * from the bottom of the screen.
 */
@SuppressWarnings("unused") @Keep
public class MoveUpwardBehavior extends CoordinatorLayout.Behavior {
	public MoveUpwardBehavior() { }

	@SuppressWarnings("unused")
	public MoveUpwardBehavior(Context context, AttributeSet attrs) {

	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		return dependency instanceof SnackbarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		// For a 100 px Snackbar sliding in at translationY 40 this gives -60, and -100 when fully
		// shown; min keeps the view from moving down.
		float offset = Math.min(0f, dependency.getTranslationY() - dependency.getHeight());
		// Stops a running animation so it cannot overwrite the translation set next.
		child.animate().cancel();
		child.setTranslationY(offset);
		// Top padding mirrors the shift, e.g. 60 for an offset of -60.
		child.setPadding(0, - Math.round(offset), 0, 0);
		return true;
	}

	@Override
	public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
		child.setPadding(0, 0, 0, 0);
		child.setTranslationY(0f);
	}
}
