/*
 * Holds a creation-extras map that starts as a copy of another extras object's entries, or of the
 * empty instance when none is given.
 */
package app.viewmodel;

import util.ColorUtils;

public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras() {
        this(EmptyCreationExtras.INSTANCE);
    }

    public MutableCreationExtras( CreationExtras initialExtras) {
        ColorUtils.checkNotNull(initialExtras, "initialExtras");
        this.extras.putAll(initialExtras.extras);
    }
}
