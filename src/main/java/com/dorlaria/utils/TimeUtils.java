/*
 * Duration and calendar helpers. Millisecond constants support formatting as h:m:s strings, either
 * with localized unit labels from resources or as zero-padded clock text. Calendar-based checks
 * test whether two instants fall on the same day or in the same year in the default time zone.
 */
package com.dorlaria.utils;

import android.content.Context;

import com.dorlaria.R;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	public static final long ONE_SECOND_MILLIS = 1000;
	public static final long ONE_MINUTE_MILLIS = 60 * ONE_SECOND_MILLIS;
	public static final long ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;
	public static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;
	/**
	 * Month and year are fixed approximations: 30 days and 365 days.
	 */
	public static final long HALF_MONTH_MILLIS = 15 * ONE_DAY_MILLIS;
	public static final long ONE_WEEK_MILLIS = 7 * ONE_DAY_MILLIS;
	public static final long ONE_MONTH_MILLIS = 30 * ONE_DAY_MILLIS;
	public static final long ONE_YEAR_MILLIS = 365 * ONE_DAY_MILLIS;
	public static final long HALF_HOUR_MILLIS = 30 * ONE_MINUTE_MILLIS;
	public static final int TIME_MSEC_60 = 60;

	/**
	 * 返回带时、分、秒单位的字符串，会动态调整
	 * 
	 * @param timeMili
	 *            时间秒数
	 * @return （根据情况动态调整，不足一小时时只有分、秒）
	 */
	public static String StringformatTimeStringWithUnit(long timeMili, Context context) {
		// The input is in seconds, despite the parameter name: 3725 gives hours 1, minutes 2,
		// seconds 5.
		long hours = timeMili / (long) (60 * 60); // 得到小时
		long minutes = timeMili / (long) (60) % (long) (60); // 得到分钟
		long seconds = timeMili % (long) (60);// 得到秒

		String time;
		// Numbers are not zero-padded, and minutes and seconds always appear. For example, 65
		// gives "1" + unit_minute + "5" + unit_second.
		if (hours > 0) {
			// 如果大于一个小时
			time = hours + context.getResources().getString(R.string.unit_hour) + minutes + context.getResources().getString(R.string.unit_minute)
					+ seconds + context.getResources().getString(R.string.unit_second);
		} else {
			// 一个小时内
			time = minutes + context.getResources().getString(R.string.unit_minute) + seconds + context.getResources().getString(R.string.unit_second);
		}
		return time;

	}

	/**
	 * 返回hh:mm:ss格式的字符串，会动态调整
	 * 
	 * @param timeMili
	 *            时间毫秒ms
	 * @param topLevel
	 *            是否附加百分之一秒
	 * @return （根据情况动态调整，例如00：05；00：00：02）
	 */
	public static String formatTimeString(long timeMili, boolean topLevel) {
		// The input is in milliseconds. For 3,723,450 ms this gives hours 1, minutes 2, seconds 3
		// and 45 hundredths, so "01:02:03:45" with topLevel, or "01:02:03" without it.
		long hours = timeMili / (ONE_HOUR_MILLIS); // 得到小时
		long minutes = (timeMili / ONE_MINUTE_MILLIS) % TIME_MSEC_60; // 得到分钟
		long seconds = (timeMili / ONE_SECOND_MILLIS) % TIME_MSEC_60; // 得到秒
		long millisecond = (timeMili % ONE_SECOND_MILLIS) / 10;

		String time;
		if (hours > 0) {
			if (topLevel)
				time = String.format("%02d:%02d:%02d:%02d", hours, minutes, seconds, millisecond);
			else
				time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		} else {
			// Under an hour the hours field is dropped: 65,450 ms gives "01:05:45" with topLevel,
			// or "01:05" without it.
			if (topLevel)
				time = String.format("%02d:%02d:%02d", minutes, seconds, millisecond);
			else
				time = String.format("%02d:%02d", minutes, seconds);
		}
		return time;

	}

	public static String getFormatTimeMillisString(long timeMili) {
		// Hundredths are padded to two digits. So 450 ms gives "45" and 50 ms gives "05".
		long millisecond = (timeMili % ONE_SECOND_MILLIS) / 10;
		String time;

		StringBuilder sb = new StringBuilder();
		sb.append(millisecond < 10 ? "0" : "").append(millisecond);
		time = sb.toString();

		return time;
	}

	/**
	 * 是否是同一天
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameDay(long date1, long date2) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(date2);
		// Compares day of year and then year, both in the default time zone, so the same date in
		// different years is not the same day.
		return calendar.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) && isSameYear(date1, date2);

	}

	public static boolean isSameDay(Date date1, Date date2) {
		// A null Date throws NullPointerException.
		return isSameDay(date1.getTime(), date2.getTime());
	}

	/**
	 * 是否是同一年
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameYear(long date1, long date2) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(date2);
		return calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);

	}

	public static boolean isSameYear(Date date1, Date date2) {
		return isSameYear(date1.getTime(), date2.getTime());
	}
}
