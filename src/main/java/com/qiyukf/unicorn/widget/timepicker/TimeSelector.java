/*
 * Keeps one Calendar as shared state. setCurrentData seeds it, show reads it to set up the wheels,
 * the wheel listeners change it while the dialog is open, and the OK button writes each shown
 * wheel into it before formatting. setIsLoop and setCurrentData therefore take effect only when
 * called before show. FIELDS, shown and the local pickers array share one index order, so index 2
 * is always the day wheel.
 */
package com.qiyukf.unicorn.widget.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.qiyukf.module.log.base.AbsUnicornLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date and time picker dialog: one wheel for each shown field (year, month, day, hour, minute,
 * second), years bounded by the start and end dates ("yyyy-MM-dd HH:mm:ss"). Confirming hands the
 * chosen date, and its text in the given format, to the result handler; hidden fields keep the
 * current date's values.
 */
public class TimeSelector {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final Context context;
    private final ResultHandler handler;
    private final boolean[] shown;
    private final String format;
    private final String title;
    private final Calendar calendar = Calendar.getInstance();
    private final int startYear;
    private final int endYear;
    private boolean loop = true;

    public TimeSelector(Context context, ResultHandler handler, String startDate, String endDate, boolean showYear,
            boolean showMonth, boolean showDay, boolean showHour, boolean showMinute, boolean showSecond,
            String format, String title) {
        this.context = context;
        this.handler = handler;
        this.shown = new boolean[]{showYear, showMonth, showDay, showHour, showMinute, showSecond};
        this.format = format;
        this.title = title;
        // A bound that is null or does not parse as yyyy-MM-dd HH:mm:ss is logged and replaced by
        // 1900 for the start or 2100 for the end.
        startYear = year(startDate, 1900);
        endYear = year(endDate, 2100);
    }

    public void setIsLoop(boolean loop) {
        this.loop = loop;
    }

    public void setCurrentData(Date date) {
        calendar.setTime(date);
    }

    public void show() {
        LinearLayout wheels = new LinearLayout(context);
        NumberPicker[] pickers = new NumberPicker[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            if (!shown[i]) {
                continue;
            }
            int field = FIELDS[i];
            NumberPicker picker = new NumberPicker(context);
            // Calendar months run 0 to 11, so the month wheel keeps that range and shows 1 to 12
            // through the displayed values below. The day wheel's first maximum is the length of
            // the seeded month.
            picker.setMinValue(field == Calendar.YEAR ? startYear : field == Calendar.DAY_OF_MONTH ? 1 : 0);
            picker.setMaxValue(field == Calendar.YEAR ? endYear : field == Calendar.MONTH ? 11
                    : field == Calendar.DAY_OF_MONTH ? calendar.getActualMaximum(field)
                    : field == Calendar.HOUR_OF_DAY ? 23 : 59);
            picker.setValue(calendar.get(field));
            if (field == Calendar.MONTH) {
                picker.setDisplayedValues(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"});
            }
            picker.setWrapSelectorWheel(loop);
            // A new year or month bounds the day wheel by that month's length.
            picker.setOnValueChangedListener((view, oldValue, newValue) -> {
                if (pickers[2] != null && field != Calendar.DAY_OF_MONTH) {
                    // The day is reset to 1 before the new value is set, or getActualMaximum would
                    // measure a rolled-over date. At January 31, moving to February would
                    // normalize to early March and report 31 days instead of 28 or 29.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(field, newValue);
                    pickers[2].setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
            });
            pickers[i] = picker;
            wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(wheels)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (pickers[2] != null) {
                        // Resetting the day first keeps an old day such as 31 from pushing the
                        // chosen month forward while the fields are written; the day wheel's own
                        // value is written after the year and month.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                    }
                    for (int i = 0; i < FIELDS.length; i++) {
                        if (pickers[i] != null) {
                            calendar.set(FIELDS[i], pickers[i].getValue());
                        }
                    }
                    Date date = calendar.getTime();
                    handler.handle(new SimpleDateFormat(format, Locale.US).format(date), date);
                })
                .show();
    }

    /**
     * Both parse failures and runtime errors, such as a null input, fall back to the default, so a
     * bad bound never makes the constructor throw.
     */
    private static int year(String date, int fallback) {
        try {
            Calendar bound = Calendar.getInstance();
            bound.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
            return bound.get(Calendar.YEAR);
        } catch (ParseException | RuntimeException e) {
            AbsUnicornLog.e("TimeSelector", "bad bound " + date, e);
            return fallback;
        }
    }

    public interface ResultHandler {
        void handle(String time, Date date);
    }
}
