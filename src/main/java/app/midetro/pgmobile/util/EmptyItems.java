package app.midetro.pgmobile.util;

import java.util.Collections;
import java.util.List;

/** The shared immutable empty list. */
public final class EmptyItems {
    public static final List INSTANCE = Collections.emptyList();

    private EmptyItems() {}
}
