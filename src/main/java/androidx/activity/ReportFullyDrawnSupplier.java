package androidx.activity;

import androidx.fragment.app.x_2;

import functions.ValueSupplier;

public final class ReportFullyDrawnSupplier implements ValueSupplier {
    public final ComponentActivity activity;

    public ReportFullyDrawnSupplier(x_2 activity) {
        this.activity = activity;
    }

    @Override // functions.ValueSupplier
    public final Object get() {
        this.activity.reportFullyDrawn();
        return null;
    }
}
