package app.midetro.pgmobile.util;

/** A callback taking 0 argument(s); callers return UnitResult.INSTANCE when there is no value. */
@FunctionalInterface
public interface Callback0 {
    Object invoke();
}
