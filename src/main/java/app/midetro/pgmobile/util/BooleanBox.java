package app.midetro.pgmobile.util;

/** A mutable boolean that lambdas can share. */
public final class BooleanBox {
    public boolean value;
}
