/*
 * Fragment error that carries a message supplied by the caller instead of building one.
 */
package app.fragment.errors;

import androidx.fragment.app.Fragment;

public final class FragmentMessageException extends FragmentRuntimeException {
	public FragmentMessageException(Fragment fragment, String message) {
		super(fragment, message);
	}
}
