/*
 * Pairs a view model class with the function that builds it; this constructor always uses the
 * shared h0_2.i instance.
 */
package app.viewmodel;

import androidx.lifecycle.h0_2;

import functions.UnaryFunction;

public final class ViewModelInitializer {
    public final Class viewModelClass;

    public final UnaryFunction initializer;

    public ViewModelInitializer(Class viewModelClass) {
        final h0_2 defaultInitializer = h0_2.i;
        this.viewModelClass = viewModelClass;
        this.initializer = defaultInitializer;
    }
}
