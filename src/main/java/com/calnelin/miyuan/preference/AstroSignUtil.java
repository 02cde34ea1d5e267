package com.calnelin.miyuan.preference;

/**
 * 星座
 */
public class AstroSignUtil {
    /**
     * Day of each month (January first) on which the next sign begins.
     */
    private static final int[] SIGN_START_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /**
     * Sign of the days before SIGN_START_DAYS[m], for month index m; index m + 1 holds the sign
     * from that day on. Capricorn both opens and closes the year.
     */
    private static final String[] SIGNS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};

    /**
     * The month is one-based: getZodiac(7, 23) gives 狮子座.
     */
    public static String getZodiac(int month, int day) {
        return day < SIGN_START_DAYS[month - 1] ? SIGNS[month - 1] : SIGNS[month];
    }
}
