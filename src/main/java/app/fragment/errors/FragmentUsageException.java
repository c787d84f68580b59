package app.fragment.errors;

import androidx.fragment.app.Fragment;

public final class FragmentUsageException extends FragmentRuntimeException {
	/**
	 * messageKind selects the message: 1 reports a retain-instance call, any other value a target-fragment
	 * lookup.
	 */
	public FragmentUsageException(int messageKind, Fragment fragment) {
		super(fragment, message(messageKind, fragment));
	}

	private static final String message(int messageKind, Fragment fragment) {
		java.util.Objects.requireNonNull(fragment, "fragment");
		if (messageKind != 1) {
			return "Attempting to get target fragment from fragment " + fragment;
		}
		else {
			return "Attempting to set retain instance for fragment " + fragment;
		}
	}
}
