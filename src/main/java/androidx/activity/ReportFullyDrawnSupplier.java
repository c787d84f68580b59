/*
 * Supplier whose get only reports the activity as fully drawn and returns null, so calling it
 * matters only for that side effect.
 */
package androidx.activity;

import androidx.fragment.app.FragmentActivity;

import functions.ValueSupplier;

public final class ReportFullyDrawnSupplier implements ValueSupplier {
    public final ComponentActivity activity;

    public ReportFullyDrawnSupplier(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override // functions.ValueSupplier
    public final Object get() {
        this.activity.reportFullyDrawn();
        return null;
    }
}
