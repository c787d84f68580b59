/*
 * One shared instance, created when the class loads, that exposes an immutable empty set and an
 * insertion-ordered map as public fields.
 */
package app.fragment.errors;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

public final class FragmentRegistry {
	public static final FragmentRegistry instance;
	public final Set emptySet;
	public final LinkedHashMap entries;

	static {
		FragmentRegistry object = new FragmentRegistry();
		instance = object;
	}

	public FragmentRegistry() {
		Set empty = Collections.emptySet();
		emptySet = empty;
		entries = new LinkedHashMap<>();
	}
}
