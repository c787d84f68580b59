package app.weltalor.fragments2;

import android.view.View;
import android.widget.AdapterView;

import app.weltalor.WeltaLorApplication;
import app.weltalor.util.CommonUtils;

import java.util.concurrent.Callable;

/**
 * Stores the selected spinner position under key and then runs the callback. The first call is the
 * spinner reporting its initial selection and is skipped.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int[] lastInteractedItem;
    public final String key;
    public final Callable callback;

    public SpinnerSelectionListener(int[] lastInteractedItem, String key, Callable callback) {
        this.lastInteractedItem = lastInteractedItem;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (this.lastInteractedItem[0]++ == 0) {
            return;
        }
        WeltaLorApplication.preferences.edit().putInt(this.key, position).apply();
        try {
            this.callback.call();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
