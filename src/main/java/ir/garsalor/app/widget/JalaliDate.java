package ir.garsalor.app.widget;

/**
 * Gregorian date arithmetic and Gregorian → Jalali conversion, without
 * java.time. Date-only: no time, no timezone.
 */
final class JalaliDate {

    private JalaliDate() {}

    private static final int[] DAYS_BEFORE_MONTH =
            {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /** Floor division by a positive divisor, also for negative dividends. */
    private static long div(long a, long b) {
        // Floor division: div(-1, 400) gives -1, while plain division gives 0.
        return (a >= 0 ? a : a - b + 1) / b;
    }

    /** Days since 1970-01-01, Gregorian. */
    public static long epochDay(int year, int month, int day) {
        // The year is counted from March, so the leap day falls last. January and February belong
        // to the previous year.
        long ey = month <= 2 ? year - 1 : year;
        int em = month > 2 ? month - 3 : month + 9;

        // One era is 400 Gregorian years of 146097 days.
        long era = div(ey, 400);
        long yearOfEra = ey - era * 400;
        long dayOfYear = ((153L * em + 2) / 5) + day - 1;
        long dayOfEra = 365L * yearOfEra + div(yearOfEra, 4)
                - div(yearOfEra, 100) + dayOfYear;
        // Example: 1970-01-01 gives era 4 and dayOfEra 135080. Then 4*146097 + 135080 - 719468 =
        // 0.
        return era * 146097 + dayOfEra - 719468;
    }

    /** Days since 1970-01-01 for a {@code yyyyMMdd} key. */
    public static long epochDayOfKey(int key) {
        // Example: 20240315 gives year 2024, month 3, day 15.
        return epochDay(key / 10000, (key / 100) % 100, key % 100);
    }

    /** @return int[]{year, month, day} in the Jalali calendar for a Gregorian date. */
    public static int[] fromGregorian(int gy, int gm, int gd) {
        int leapYear = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy
                + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + gd + DAYS_BEFORE_MONTH[gm - 1];

        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            days--;
            jy += days / 365;
            days %= 365;
        }

        int month;
        int day;
        // The first six months have 31 days (6*31 = 186) and the rest have 30. So days 185 is
        // month 6, day 31, and days 186 is month 7, day 1.
        if (days < 186) {
            month = 1 + (days / 31);
            day = 1 + (days % 31);
        } else {
            month = 7 + ((days - 186) / 30);
            day = 1 + ((days - 186) % 30);
        }
        return new int[] {jy, month, day};
    }

    /** True if the key names a real day in the supported range. */
    public static boolean validKey(int key) {
        int y = key / 10000, m = (key / 100) % 100, d = key % 100;
        // Only years 2000 to 2200 are accepted. Any key outside that range is rejected, even if it
        // is a real date.
        if (y < 2000 || y > 2200 || m < 1 || m > 12 || d < 1) return false;

        int[] mdays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // Example: 20240229 is valid because 2024 is a leap year. 21000229 is rejected because
        // 2100 is not.
        boolean leap = y % 4 == 0 && y % 100 != 0 || y % 400 == 0;
        int max = leap && m == 2 ? 29 : mdays[m - 1];
        return d <= max;
    }
}
