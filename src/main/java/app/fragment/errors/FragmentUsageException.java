package app.fragment.errors;

import androidx.fragment.app.Fragment;

public final class FragmentUsageException extends FragmentRuntimeException {
	/**
	 * NEW selects the message: 1 reports a retain-instance call, any other value a target-fragment
	 * lookup.
	 */
	public FragmentUsageException(int NEW, Fragment fragment) {
		super(fragment, message(NEW, fragment));
	}

	private static final String message(int NEW, Fragment fragment) {
		java.util.Objects.requireNonNull(fragment, "fragment");
		if (NEW != 1) {
			return "Attempting to get target fragment from fragment " + fragment;
		}
		else {
			return "Attempting to set retain instance for fragment " + fragment;
		}
	}
}
