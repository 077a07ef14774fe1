package unnamed;

public final class TextUtil {
    private TextUtil() {}

    /** True for null, empty or all-whitespace text. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }
}
