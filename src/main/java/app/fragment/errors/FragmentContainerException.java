package app.fragment.errors;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public final class FragmentContainerException extends FragmentRuntimeException {
	public FragmentContainerException(Fragment fragment, String message) {
		super(fragment, message);
	}

	/**
	 * messageKind selects the message: 1 means a container that is not a FragmentContainerView, any other
	 * value means a <fragment> tag.
	 */
	public FragmentContainerException(Fragment fragment, ViewGroup container, int messageKind) {
		super(fragment, message(fragment, container, messageKind));
	}

	private static final String message(Fragment fragment, ViewGroup container, int messageKind) {
		// Only the messageKind == 1 branch passes container through the check below.
		if (messageKind != 1) {
			return "Attempting to use <fragment> tag to add fragment " + fragment + " to container " + container;
		}
		else {
			java.util.Objects.requireNonNull(container, "container");
			return "Attempting to add fragment " + fragment + " to container " + container + " which is not a FragmentContainerView";
		}
	}
}
