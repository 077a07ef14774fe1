package app.midetro.pgmobile.util;

/** The no-value result that callbacks return. */
public final class UnitResult {
    public static final UnitResult INSTANCE = new UnitResult();

    private UnitResult() {}

    @Override
    public String toString() {
        return "Unit";
    }
}
