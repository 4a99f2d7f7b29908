/*
 * Maps schedule states to a display string resource and a pair of top and bottom background
 * drawables, and classifies an action date against the current time. getActionStatus parses the
 * date with a pattern read from string resources. It returns UNSETTING when parsing fails,
 * ACTION_ONGOING when the date is still ahead, and ACTION_OVERDUE otherwise.
 */
package com.welbefen.kit.internal.circle.plugin;

import android.content.Context;

import com.welbefen.kit.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public enum ScheduleStatus {
ONGOING(R.string.mx_schedule_ongoing,R.drawable.mx_scheduel_status_ongoing_top,R.drawable.mx_scheduel_status_ongoing_bottom),
ACTION_ONGOING(R.string.mx_schedule_action_ongoing,R.drawable.mx_scheduel_status_ongoing_top,R.drawable.mx_scheduel_status_ongoing_bottom),
ENDING(R.string.mx_schedule_will_expired,R.drawable.mx_scheduel_status_ending_top,R.drawable.mx_scheduel_status_ending_bottom),
OVERDUE(R.string.mx_schedule_expired,R.drawable.mx_scheduel_status_overdue_top,R.drawable.mx_scheduel_status_overdue_bottom),
UNSETTING(R.string.mx_schedule_not_set,R.drawable.mx_scheduel_status_unsetting_top,R.drawable.mx_scheduel_status_unsetting_bottom),
COMPLETED(R.string.mx_schedule_complete,R.drawable.mx_scheduel_status_completed_top,R.drawable.mx_scheduel_status_completed_bottom),
ACTION_OVERDUE(R.string.mx_schedule_start_date,R.drawable.mx_scheduel_status_overdue_top,R.drawable.mx_scheduel_status_overdue_bottom)
;
    /**
     * Resource ids are fixed for each constant by the constructor; getDesc resolves the text with
     * the caller's Context on each call.
     */
    int resourceId;
    int top;
    int bottom;
    Context mContext;
    public String getDesc(Context context){
        return context.getResources().getString(resourceId);
    }

    public int getTopbg(){
        return top;
    }

    public int getBottombg(){
        return bottom;
    }

    ScheduleStatus(int resourceId,int top,int bottom){
        this.resourceId = resourceId;
        this.top = top;
        this.bottom = bottom;
    }

    public static ScheduleStatus getActionStatus(Context context,String date){
        String pattern = context.getString(R.string.mx_date_format_y_m_d_h_m_s);
        // SimpleDateFormat uses the default locale and time zone, so the same string can map to
        // different instants on devices in different zones.
        DateFormat dateFormat = new SimpleDateFormat(pattern);

        Calendar currentDateCalendar = Calendar.getInstance();
        Calendar scheduleDateCalendar = Calendar.getInstance();
        try {
            currentDateCalendar.setTime(currentDateCalendar.getTime());
            scheduleDateCalendar.setTime(dateFormat.parse(date));
        } catch (ParseException e1) {
            return UNSETTING;
        }
        // Only a date strictly after now counts as ongoing; a date equal to the current time
        // already gives ACTION_OVERDUE.
        if (currentDateCalendar.compareTo(scheduleDateCalendar) < 0) {
            return ACTION_ONGOING;
        }else{
            return ACTION_OVERDUE;
        }
    }
}
