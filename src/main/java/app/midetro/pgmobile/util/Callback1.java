package app.midetro.pgmobile.util;

/** A callback taking 1 argument(s); callers return UnitResult.INSTANCE when there is no value. */
@FunctionalInterface
public interface Callback1 {
    Object invoke(Object a);
}
