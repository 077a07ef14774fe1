package app.midetro.pgmobile.util;

public final class TextUtil {
    private TextUtil() {}

    /** True for null, empty or all-whitespace text (space characters such as U+00A0 count, as in Kotlin). */
    public static boolean isBlank(CharSequence s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i)) && !Character.isSpaceChar(s.charAt(i))) return false;
        }
        return true;
    }
}
