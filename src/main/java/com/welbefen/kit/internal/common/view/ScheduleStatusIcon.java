/*
 * Builds a small calendar-style badge: three labels stacked vertically, with the month on top, the
 * day in the middle and a status text at the bottom. The constructor creates and stacks the
 * labels. applyStatus stores a ScheduleStatus and sets the top and bottom backgrounds from it.
 * setDateText parses a date string and fills the labels. It reads the stored status for the bottom
 * text, so applyStatus must run before setDateText is given a non-empty date. Both methods return
 * the view so calls can be chained.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.plugin.ScheduleStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleStatusIcon extends LinearLayout {

	ScheduleStatus status;
	TextView topLabel;
	TextView bottomLabel;
	TextView dayLabel;
	private Context context;

	public ScheduleStatusIcon(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
		setOrientation(LinearLayout.VERTICAL);
		context = mContext;
		int white = context.getResources().getColor(R.color.mx_white);
		int black = context.getResources().getColor(R.color.mx_black);

		topLabel = new TextView(context);
		topLabel.setGravity(Gravity.CENTER);
		topLabel.setTextColor(white);
		topLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		bottomLabel = new TextView(context);
		bottomLabel.setGravity(Gravity.CENTER);
		bottomLabel.setTextColor(white);
		bottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		dayLabel = new TextView(context);
		dayLabel.setGravity(Gravity.CENTER);
		dayLabel.setTextColor(black);
		dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		// The order of addView fixes the vertical order: month label, then day label, then status
		// label.
		addView(topLabel);
		addView(dayLabel);
		addView(bottomLabel);
	}

	public ScheduleStatusIcon applyStatus(ScheduleStatus status) {
		this.status = status;
		int topbg = this.status.getTopbg();
		int bottombg = this.status.getBottombg();
		topLabel.setBackgroundResource(topbg);
		bottomLabel.setBackgroundResource(bottombg);
		dayLabel.setBackgroundResource(R.drawable.mx_scheduel_status_content);
		return this;
	}

	public ScheduleStatusIcon setDateText(String dateText) {
		// The single-letter M and d accept one- or two-digit month and day, but the time part must
		// be present or parse throws ParseException.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
		try {
			// For null or empty input only the day label changes, to the unknown text; the month
			// and status labels keep whatever they showed before.
			if (dateText == null || dateText.equals("")) {
				dayLabel.setText(R.string.mx_unknow);
			} else {
				Date date = df.parse(dateText);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				// Calendar.MONTH is zero-based, so the increment turns 0 for January into the
				// displayed 1.
				int month = calendar.get(Calendar.MONTH);
				month = month + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				topLabel.setText(month
						+ context.getResources().getString(R.string.mx_calendar_year));
				dayLabel.setText(String.valueOf(day));
				bottomLabel.setText(status.getDesc(context));
			}
		} catch (ParseException e) {
			// On a parse failure the labels are left unchanged and the exception is only printed.
			e.printStackTrace();
		}
		return this;
	}
}
