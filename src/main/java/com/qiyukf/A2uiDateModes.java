package com.qiyukf;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The dateTimePicker modes and their stored formats: date "yyyy-MM-dd", time "HH:mm:ss",
 * datetime "yyyy-MM-dd HH:mm:ss"; dateRange and datetimeRange store two values in the date and
 * datetime formats.
 */
public final class A2uiDateModes {

    /** The stored pattern of a mode, or null for an unknown mode. */
    public static String parseMode(String mode) {
        if ("date".equals(mode) || "dateRange".equals(mode)) {
            return "yyyy-MM-dd";
        }
        if ("time".equals(mode)) {
            return "HH:mm:ss";
        }
        if ("datetime".equals(mode) || "datetimeRange".equals(mode)) {
            return "yyyy-MM-dd HH:mm:ss";
        }
        return null;
    }

    /** True when the value is exactly in the mode's format: "2024-02-30" and "9:05:00" are not. */
    public static boolean isValid(String mode, String value) {
        return parse(mode, value) != null;
    }

    /** Both ends valid and the end not before the start. */
    public static boolean isValidRange(String mode, String start, String end) {
        Date startDate = parse(mode, start);
        Date endDate = parse(mode, end);
        return startDate != null && endDate != null && !endDate.before(startDate);
    }

    /**
     * The text shown for a stored value: time and datetime drop the seconds, so "09:05:00" shows
     * "09:05"; an invalid value gives null.
     */
    public static String formatDisplay(String mode, String value) {
        Date date = parse(mode, value);
        if (date == null) {
            return null;
        }
        String pattern = parseMode(mode).replace(":ss", "");
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Date parse(String mode, String value) {
        String pattern = parseMode(mode);
        if (pattern == null || value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        if (date == null || position.getIndex() != value.length() || !format.format(date).equals(value)) {
            return null;
        }
        return date;
    }
}
