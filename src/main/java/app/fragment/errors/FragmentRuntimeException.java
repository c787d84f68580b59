/*
 * Base for the fragment errors: each one carries its message and the fragment involved, and that
 * fragment must be non-null.
 */
package app.fragment.errors;

import androidx.fragment.app.Fragment;

public abstract class FragmentRuntimeException extends RuntimeException {
	public final Fragment fragment;

	public FragmentRuntimeException(Fragment fragment, String message) {
		super(message);
		java.util.Objects.requireNonNull(fragment, "fragment");
		this.fragment = fragment;
	}
}
