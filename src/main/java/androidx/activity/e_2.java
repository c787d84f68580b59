package androidx.activity;

import androidx.fragment.app.x_2;

import functions.ValueSupplier;

public final class e_2 implements ValueSupplier {
    public final ComponentActivity i;

    public e_2(x_2 activity) {
        this.i = activity;
    }

    @Override // functions.ValueSupplier
    public final Object get() {
        this.i.reportFullyDrawn();
        return null;
    }
}
