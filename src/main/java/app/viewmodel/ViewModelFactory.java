/*
 * Builds a view model by running every initializer registered for the requested class.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import util.ColorUtils;

public final class ViewModelFactory implements ViewModelProvider.Factory {
    public final ViewModelInitializer[] initializers;

    public ViewModelFactory(ViewModelInitializer... initializers) {
        ColorUtils.checkNotNull(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public final ViewModel create(Class modelClass, MutableCreationExtras extras) {
        final ViewModelInitializer[] initializers = this.initializers;

        // the last initializer registered for the class wins
        ViewModel _result = null;
        for (ViewModelInitializer initializer : initializers) {
            if (ColorUtils.areEqual(initializer.viewModelClass, modelClass)) {
                Object invoke = initializer.initializer.invoke(extras);
                // A later match whose result is not a ViewModel resets the result to null and so
                // discards an earlier match.
                _result = invoke instanceof ViewModel ? (ViewModel) invoke : null;
            }
        }
        if (_result != null) {
            return _result;
        } else {
            // Thrown when no initializer matches or the last match produced no ViewModel.
            throw new IllegalArgumentException("No initializer set for given class ".concat(modelClass.getName()));
        }
    }
}
