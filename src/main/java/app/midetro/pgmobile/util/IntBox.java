package app.midetro.pgmobile.util;

/** A mutable int that lambdas can share. */
public final class IntBox {
    public int value;
}
