/*
 * Shows a dialog of scrolling wheels for year, month and day, plus hour and minute or hour alone,
 * and reports the picked value to a listener as one formatted string. onCreate parses the optional
 * start date, builds the label arrays, gives each wheel a WheelArrayAdapter and selects the
 * entries matching the start date. The click listener reads the wheels' current labels back, turns
 * the month name into its number, calls the listener and then dismisses. In both places isNeedTime
 * wins over hoursOnly, so hoursOnly matters only when isNeedTime is false. The wheels are fields
 * shared by both parts, so OK handling relies on onCreate having run first.
 */
package com.welbefen.kit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.internal.common.view.cal.WheelView;

import java.util.Calendar;

import org.joda.time.IllegalFieldValueException;

public class DateTimeDialog extends Dialog {

    /**
     * The year range is from inclusive to to exclusive, giving 1900 through 2099. onCreate
     * advances from while filling the year array, so after that it no longer holds the first year.
     */
    private int from = 1900;
    private int to = 2100;
    /**
     * Loaded in onCreate. Its index is the zero-based month, used both to preset the wheel and to
     * turn the chosen name back into a number.
     */
    private String[] monthNames = null;
    /**
     * True shows the hour and minute wheels. hoursOnly is read only when this is false.
     */
    private boolean isNeedTime = true;
    private boolean hoursOnly = false;

    /**
     * Called only from the OK branch of onClickListener.
     */
    private DateSelectListener listener = null;

    /**
     * Looked up in onCreate and null until then.
     */
    private WheelView yearWheel = null;
    private WheelView monthWheel = null;
    private WheelView dayWheel = null;
    private WheelView hourWheel = null;
    private WheelView minuteWheel = null;


    private Context context;
    private String title;
    /**
     * Optional start value. Null or blank means the current time. Its expected pattern depends on
     * the flags (see onCreate).
     */
    private String dateString;

    /**
     * Leaves isNeedTime at true, so this form always shows the hour and minute wheels.
     */
    public DateTimeDialog(Context context, int theme, String title, String dateString, DateSelectListener dateSelectListener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.dateString = dateString;
        this.listener = dateSelectListener;
    }

    /**
     * Passing false here without hoursOnly gives a date-only picker.
     */
    public DateTimeDialog(Context context, int theme, String title, String dateString, boolean isNeedTime, DateSelectListener dateSelectListener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.dateString = dateString;
        this.listener = dateSelectListener;
        this.isNeedTime = isNeedTime;
    }

    /**
     * hoursOnly is honoured only when isNeedTime is false.
     */
    public DateTimeDialog(Context context, int theme, String title, String dateString, boolean isNeedTime, boolean hoursOnly, DateSelectListener dateSelectListener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.dateString = dateString;
        this.listener = dateSelectListener;
        this.isNeedTime = isNeedTime;
        this.hoursOnly = hoursOnly;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below can find its views.
        setContentView(R.layout.mx_calendar);

        TextView titleView = (TextView) findViewById(R.id.dialog_title);
        // A null title falls back to a default string resource.
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.mx_plx_selected_date);
        }

        Button okBtn = (Button) findViewById(R.id.ok);
        Button cancelBtn = (Button) findViewById(R.id.cancel);

        // Both buttons share one listener that branches on the view id.
        okBtn.setOnClickListener(onClickListener);
        cancelBtn.setOnClickListener(onClickListener);


        // Holds the current date and time unless dateString replaces it below.
        Calendar calendar = Calendar.getInstance();


        // The parse pattern follows the same flag priority as the wheels. The string must
        // therefore match the mode: with minutes when isNeedTime is set, hour only when hoursOnly
        // is set, otherwise the date alone.
        if (dateString != null && dateString.trim().length() > 0) {

            if (isNeedTime) {
                calendar.setTime(UiHelper.parseDate(dateString, context.getString(R.string.mx_date_format_y_m_d_h_m)));
            } else if (hoursOnly) {
                calendar.setTime(UiHelper.parseDate(dateString, context.getString(R.string.mx_date_format_y_m_d_h)));
            } else {
                calendar.setTime(UiHelper.parseDate(dateString, context.getString(R.string.mx_date_format_y_m_d)));
            }

        }

        // These labels are built exactly like the wheel entries so they can be found by string
        // comparison further down. Calendar.MONTH is zero-based and indexes monthNames directly,
        // so March (2) picks monthNames[2]. The day gets the same suffix used in dayArray.
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month;
        monthNames = getContext().getResources().getStringArray(R.array.mx_wheel_date_month);
        month = monthNames[calendar.get(Calendar.MONTH)];
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + context.getResources().getString(R.string.mx_calendar_day);


        // This holds to - from = 200 entries. For example, yearArray[0] is "1900" and
        // yearArray[199] is "2099".
        String[] yearArray = new String[to - from];

        for (int i = 0; i < yearArray.length; i++) {
            yearArray[i] = String.valueOf(from);
            from++;
        }

        // Every month gets 31 days. In each label, k + 1 is added as a number before the suffix is
        // concatenated, so index 0 becomes "1" plus the suffix.
        String[] dayArray = new String[31];

        for (int k = 0; k < dayArray.length; k++) {
            dayArray[k] = k + 1 + context.getResources().getString(R.string.mx_calendar_day);
        }


        yearWheel = (WheelView) findViewById(R.id.year);
        monthWheel = (WheelView) findViewById(R.id.month);
        dayWheel = (WheelView) findViewById(R.id.day);
        hourWheel = (WheelView) findViewById(R.id.hours);
        minuteWheel = (WheelView) findViewById(R.id.minute);

        // Cyclic wheels wrap from the last entry back to the first.
        yearWheel.setCyclic(true);
        monthWheel.setCyclic(true);
        dayWheel.setCyclic(true);


        yearWheel.setAdapter(new WheelArrayAdapter(yearArray));
        monthWheel.setAdapter(new WheelArrayAdapter(monthNames));
        dayWheel.setAdapter(new WheelArrayAdapter(dayArray));

        yearWheel.setInterpolator(new AnticipateOvershootInterpolator());
        monthWheel.setInterpolator(new AnticipateOvershootInterpolator());
        dayWheel.setInterpolator(new AnticipateOvershootInterpolator());


        // Hour and minute are zero-padded the same way as the array entries, so 7 becomes "07" and
        // matches index 7.
        if (isNeedTime) {
            String hour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
            String minute = String.format("%02d", calendar.get(Calendar.MINUTE));
            hourWheel.setVisibility(View.VISIBLE);
            minuteWheel.setVisibility(View.VISIBLE);
            hourWheel.setCyclic(true);
            minuteWheel.setCyclic(true);

            String[] hoursArray = new String[24];

            for (int k = 0; k < hoursArray.length; k++) {
                hoursArray[k] = String.format("%02d", k);
            }

            String[] minuteArray = new String[60];

            for (int k = 0; k < minuteArray.length; k++) {
                minuteArray[k] = String.format("%02d", k);
            }

            hourWheel.setAdapter(new WheelArrayAdapter(hoursArray));
            minuteWheel.setAdapter(new WheelArrayAdapter(minuteArray));
            hourWheel.setInterpolator(new AnticipateOvershootInterpolator());
            minuteWheel.setInterpolator(new AnticipateOvershootInterpolator());
            int hri = 0;
            int mri = 0;

            for (int k = 0; k < hoursArray.length; k++) {
                if (hour.equals(hoursArray[k])) {
                    hri = k;
                    break;
                }
            }

            for (int k = 0; k < minuteArray.length; k++) {
                if (minute.equals(minuteArray[k])) {
                    mri = k;
                    break;
                }
            }

            hourWheel.setCurrentItem(hri);
            minuteWheel.setCurrentItem(mri);
        } else if (hoursOnly) {
            String hour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
            hourWheel.setVisibility(View.VISIBLE);
            hourWheel.setCyclic(true);

            String[] hoursArray = new String[24];

            for (int k = 0; k < hoursArray.length; k++) {
                hoursArray[k] = String.format("%02d", k);
            }

            hourWheel.setAdapter(new WheelArrayAdapter(hoursArray));
            hourWheel.setInterpolator(new AnticipateOvershootInterpolator());
            int hri = 0;

            for (int k = 0; k < hoursArray.length; k++) {
                if (hour.equals(hoursArray[k])) {
                    hri = k;
                    break;
                }
            }

            hourWheel.setCurrentItem(hri);
            hourWheel.setVisibility(View.VISIBLE);
            minuteWheel.setVisibility(View.GONE);
        } else {
            hourWheel.setVisibility(View.GONE);
            minuteWheel.setVisibility(View.GONE);
        }
        // A start year outside 1900–2099 finds no match, so the wheel stays at index 0 (1900). The
        // month and day searches use the same fallback to index 0.
        int yri = 0;

        for (int k = 0; k < yearArray.length; k++) {
            if (year.equals(yearArray[k])) {
                yri = k;
                break;
            }
        }


        int mri = 0;

        for (int k = 0; k < monthNames.length; k++) {
            if (month.equals(monthNames[k])) {
                mri = k;
                break;
            }
        }

        int dri = 0;
        for (int k = 0; k < dayArray.length; k++) {
            if (day.equals(dayArray[k])) {
                dri = k;
                break;
            }
        }


        // The selections are set only after the adapters are in place, because the index refers to
        // adapter items.
        yearWheel.setCurrentItem(yri);
        monthWheel.setCurrentItem(mri);
        dayWheel.setCurrentItem(dri);
    }

    /**
     * OK builds and delivers the value; cancel only dismisses.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.ok) {
                String selectedYear = yearWheel.getCurrentItemValue();
                String selectedMonth = monthWheel.getCurrentItemValue();
                // The loop compares names case-insensitively without breaking, so the last match
                // wins. If no name matches, the value stays 1. The result is 1-based and not
                // padded: the third name gives 3.
                int month = 1;
                for (int k = 0; k < monthNames.length; k++) {
                    if (monthNames[k].equalsIgnoreCase(selectedMonth)) {
                        month = k + 1;
                    }
                }
                String selectedMonthNo = String.valueOf(month);
                // The day label still carries its suffix and is passed on unchanged.
                String selectedDay = dayWheel.getCurrentItemValue();

                // The output is year + year suffix + month number + month suffix + day label, then
                // " HH:mm", " HH" or nothing, depending on the mode. For example, 2020, the third
                // month, day 5, 07:30 gives "2020" + yearSuffix + "3" + monthSuffix + "5" +
                // daySuffix + " 07:30".
                if (isNeedTime) {
                    String selectedHour = hourWheel.getCurrentItemValue();
                    String selectedMinute = minuteWheel.getCurrentItemValue();


                    // The day wheel offers 31 days for every month. If the listener throws
                    // IllegalFieldValueException, a toast asks the user to pick again, and the
                    // return keeps the dialog open.
                    try {
                        listener.onDateSelected(selectedYear + context.getResources().getString(R.string.mx_calendar_year) + selectedMonthNo + context.getResources().getString(R.string.mx_calendar_month) + selectedDay + " " + selectedHour + ":" + selectedMinute);
                    } catch (IllegalFieldValueException e) {
                        UiHelper.showToast(DateTimeDialog.this.getContext(), DateTimeDialog.this.getContext().getString(R.string.mx_toast_dateformat_invalid_reselect), Toast.LENGTH_SHORT);
                        return;
                    }


                } else if (hoursOnly) {
                    String selectedHour = hourWheel.getCurrentItemValue();
                    try {
                        listener.onDateSelected(selectedYear + context.getResources().getString(R.string.mx_calendar_year) + selectedMonthNo + context.getResources().getString(R.string.mx_calendar_month) + selectedDay + " " + selectedHour);
                    } catch (IllegalFieldValueException e) {
                        UiHelper.showToast(DateTimeDialog.this.getContext(), DateTimeDialog.this.getContext().getString(R.string.mx_toast_dateformat_invalid_reselect), Toast.LENGTH_SHORT);
                        return;
                    }
                } else {
                    try {
                        listener.onDateSelected(selectedYear + context.getResources().getString(R.string.mx_calendar_year) + selectedMonthNo + context.getResources().getString(R.string.mx_calendar_month) + selectedDay);
                    } catch (IllegalFieldValueException e) {
                        UiHelper.showToast(DateTimeDialog.this.getContext(), DateTimeDialog.this.getContext().getString(R.string.mx_toast_dateformat_invalid_reselect), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // This is reached only after the listener accepted the value without throwing.
                DateTimeDialog.this.dismiss();
            } else if (id == R.id.cancel) {
                DateTimeDialog.this.dismiss();
            }
        }
    };
}
