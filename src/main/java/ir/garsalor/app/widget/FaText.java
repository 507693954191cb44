package ir.garsalor.app.widget;

import java.util.Locale;

/**
 * Numbers written in Persian digits for the widget's copy.
 */
final class FaText {

    private FaText() {}

    /** Example: 45 gives "۴۵". */
    public static String digits(final int value) {
        return persian(Integer.toString(value));
    }

    /** A frozen timer: 75 seconds gives "۱:۱۵"; from an hour h:mm:ss, so 3725 gives "۱:۰۲:۰۵". */
    public static String clock(final int seconds) {
        final int h = seconds / 3600;
        final int m = seconds / 60 % 60;
        final int s = seconds % 60;
        return persian(h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s));
    }

    private static String persian(final String latin) {
        final char[] chars = latin.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                chars[i] = (char) ('\u06f0' + (chars[i] - '0'));
            }
        }
        return new String(chars);
    }
}
