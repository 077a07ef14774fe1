package app.midetro.pgmobile.util;

/** A callback taking 2 argument(s); callers return UnitResult.INSTANCE when there is no value. */
@FunctionalInterface
public interface Callback2 {
    Object invoke(Object a, Object b);
}
