// Stand-in for Material's Snackbar (not served: AAR only): a text and an optional action button in
// a SnackbarLayout; the action runs through the app's SettingsClickListener wrapper, which then
// dismisses the bar.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.weltalor.fragments2.SettingsClickListener;

public class Snackbar extends BaseTransientBottomBar {

    public static class SnackbarLayout extends LinearLayout {
        public final TextView messageView;
        public final Button actionView;

        public SnackbarLayout(Context context) {
            this(context, null);
        }

        public SnackbarLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(HORIZONTAL);
            setBackgroundColor(0xFF323232);
            int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
            setPadding(pad * 2, pad / 2, pad, pad / 2);
            messageView = new TextView(context);
            messageView.setTextColor(Color.WHITE);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(messageView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            actionView = new Button(context);
            actionView.setVisibility(GONE);
            addView(actionView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public Snackbar(ViewGroup parent, SnackbarLayout layout, int duration) {
        super(parent, layout, duration);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        SnackbarLayout layout = new SnackbarLayout(parent != null ? parent.getContext() : view.getContext());
        layout.messageView.setText(text);
        return new Snackbar(parent, layout, duration);
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        Button action = ((SnackbarLayout) view).actionView;
        action.setText(view.getContext().getText(resId));
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(new SettingsClickListener(this, 4, listener));
        return this;
    }
}
