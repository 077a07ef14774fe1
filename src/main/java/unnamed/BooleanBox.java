package unnamed;

/** A mutable boolean that lambdas can share. */
public final class BooleanBox {
    public boolean value;
}
