package app.midetro.pgmobile.util;

/** A mutable Object that lambdas can share. */
public final class ObjectBox {
    public Object value;
}
