/*
 * Static helpers that turn dates into chat-list style text, parse and validate strings, and format
 * numbers for the default locale. Dates reach the relative-time formatters directly, as epoch
 * milliseconds, or as "yyyy-MM-dd HH:mm:ss" text through parseDate. parseDate yields null on bad
 * input, so those callers then return null as well. No state is shared: each call builds its own
 * SimpleDateFormat or NumberFormat, using the device's default time zone and locale.
 */
package com.dorlaria.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 格式转换的工具类 */
public class FormatUtils {
	
	/**
	 * 得到类似于微信的时间样式
	 * 
	 * @param date
	 * @return
	 */
	public static String getTimeStr(Date date) {
		if (date == null)
			return null;
		
		Date currentTime = new Date();
		String amOrPm = null;

		// getHours reads the 0–23 hour in the default time zone; the chain below turns it into a
		// period word, e.g. 14 gives 下午.
		int hour = date.getHours();

		// 00:00── 06:00 凌晨
		// 06:00── 12:00 上午
		// 12:00── 13:00 中午
		// 13:00── 18:00 下午
		// 18:00── 19:00 傍晚
		// 19:00── 24:00 晚上
		if (hour >= 0 && hour < 6) {
			amOrPm = "凌晨";
		} else if (hour >= 6 && hour < 12) {
			amOrPm = "上午";
		} else if (hour >= 12 && hour < 13) {
			amOrPm = "中午";
		} else if (hour >= 13 && hour < 18) {
			amOrPm = "下午";
		} else if (hour >= 18 && hour < 19) {
			amOrPm = "傍晚";
		} else {
			amOrPm = "晚上";
		}

		// Both times are cut to their calendar day and parsed back to midnight, so the difference
		// counts calendar days rather than 24-hour spans: 23:50 yesterday and 00:10 today are one
		// day apart.
		String min1 = new SimpleDateFormat("yyyy-MM-dd").format(date);
		SimpleDateFormat temp = new SimpleDateFormat("yyyy-MM-dd");
		String min2 = temp.format(currentTime);
		Date date1;
		try {
			date1 = temp.parse(min1);
			Date date2 = temp.parse(min2);
			long difference = date1.getTime() - date2.getTime();
			long days = difference / (1000 * 60 * 60 * 24);
			// abs makes a date that many days in the future read the same as one that many days in
			// the past.
			days = Math.abs(days);

			// Older than yesterday: month and day with 月 and 日, then the period word and 24-hour
			// time, e.g. "上午09:30" after the day.
			if (days > 1) {
				SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
				return format.format(date) + " " + amOrPm + new SimpleDateFormat("HH:mm").format(date);
			} else if (days == 1) {
				return "昨天 " + amOrPm + new SimpleDateFormat("HH:mm").format(date);
			} else {
				// Same day: period plus time, e.g. 14:05 today gives 下午14:05.
				return amOrPm + new SimpleDateFormat("HH:mm").format(date);
			}
		} catch (ParseException e) {
			// Both strings came from the same pattern; if parsing still fails, the method returns
			// null.
			return null;
		}

	}


	/**
	 * 得到类似于微信的时间样式
	 *
	 */
	public static String getTimeStr1(Date date) {
		if (date == null)
			return null;

		Date currentTime = new Date();
		// Elapsed milliseconds since date; negative when date lies in the future.
		long temp  = currentTime.getTime() - date.getTime();

		int endHour = 24*60*60*1000;
		currentTime.setHours(23);
		currentTime.setMinutes(59);
		currentTime.setSeconds(59);

		// Integer division truncates toward zero, so anything under 24 hours old, and any future
		// time less than a day ahead, gives 0.
		long day = (temp)/(endHour);//算出第二天到第一天的总共天数，天数不同即两天

		if(day==0){
			// Under a minute, which also covers every negative gap: whole seconds clamped to 0,
			// e.g. 45,300 ms gives 45秒前.
			if (temp < 60 * 1000) {
				long s = (temp / (1000));
				return (s > 0 ? s : 0) + "秒前";
			} else if (temp < 60 * 60 * 1000) {
				// Minutes are floored, e.g. 150,000 ms gives 2分前.
				return temp / (60 * 1000) + "分前";
			}else {
				// One to 23 hours, floored, e.g. 7,200,000 ms gives 2小时前.
				return temp  / (60 * 60 * 1000) + "小时前";
			}
		}else {
			// This is the 24-hour clock, so 14:05 shows "14:05". Locale.ENGLISH keeps the digits
			// Latin.
			return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(date);
		}
	}

	
	/**
	 * 传入millis，返回一个时间
	 * @param millis
	 * @return 对应的时间
	 */
	public static String getTimeStr(long millis){
		Date date = new Date(millis);
		return getTimeStr(date);
	}
	
	/**
	 * 传入一个格式为yyyy-MM-dd HH:mm:ss的String字符串时间，返回一个时间
	 * @param str
	 * @return 对应的时间
	 */
	public static String getTimeStrForString(String str){
		// A null, empty or unparsable string becomes a null date, which getTimeStr turns into a
		// null result.
		return getTimeStr(parseDate(str));
	}

	public static String getTimeStrForString1(String str){
		// Same null rule, but in the elapsed-time style of getTimeStr1.
		return getTimeStr1(parseDate(str));
	}
	
	/**
     * 将String类型的时间转换成Date类型的时间
     * @param str
     * @return
     */
    public static Date parseDate(String str){
        // Null or empty input returns null before any parsing.
        if(null == str || "".equals(str)){
            return null;
        }        
        // parse reads from the start of the text and ignores trailing characters; the default
        // lenient mode rolls out-of-range fields over instead of failing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;        
        try {
            date = format.parse(str);
        } catch (ParseException e) {            
            return null;
        }
        return date;
    }
    
    /**
     * 根据时间不同，返回到消息列表界面显示的时间格式
     * @param oldTime
     * @return
     */
    public static String getTimeFormat(Date  oldTime){
    	
		Calendar calendar = Calendar.getInstance();
		// oldTime must not be null, since Calendar.setTime reads its milliseconds.
		calendar.setTime(oldTime);
		Date now = new Date();
		Calendar todayStartCalendar = Calendar.getInstance();
		todayStartCalendar.setTime(now);
		// Only hour and minute are cleared, so the cutoff is today's 00:00 plus the current
		// seconds and milliseconds; a time after it is labelled 今天, anything earlier shows as
		// month-day.
		todayStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
		todayStartCalendar.set(Calendar.MINUTE, 0);	
		if (calendar.after(todayStartCalendar)) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM HH:mm");
			String daystr = sdf.format(oldTime);
			String date = "今天";
			return date;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
			String daystr = sdf.format(oldTime);
			return daystr;
		}
		 
	}

	/**
	 * 根据时间不同，返回到消息列表界面显示的时间格式
	 * @param oldTime
	 * @return
	 */
	public static String getTimeFormat1(Date  oldTime){

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(oldTime);
		Date now = new Date();
		Calendar todayStartCalendar = Calendar.getInstance();
		todayStartCalendar.setTime(now);
		todayStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
		todayStartCalendar.set(Calendar.MINUTE, 0);
		if (calendar.after(todayStartCalendar)) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM HH:mm");
			String daystr = sdf.format(oldTime);
			String date = "今天";
			return date;
		} else {
			// Same as getTimeFormat, except older times join month and day with '#'.
			SimpleDateFormat sdf = new SimpleDateFormat("MM#dd");
			String daystr = sdf.format(oldTime);
			return daystr;
		}

	}
    
	/**
	 * 把格式为HH:MM:SS的字符串表示的时间转换成毫秒后的long型时间
	 * @param time  格式为HH:mm:ss
	 * @return 该字符串表示数值的毫秒值 或者失败时返回0
	 */
	public static long millionSeconds(String time) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		long millionSeconds = 0;
		try {
			// A time-only pattern places the value on the epoch day in the default time zone, so
			// the result carries that zone's offset: 01:00:00 gives 3,600,000 in UTC but
			// -25,200,000 in UTC+8.
			millionSeconds = formatter.parse(time).getTime();
		} catch (ParseException e) {
			// On failure the trace is printed and 0 is returned, the same value 00:00:00 gives in
			// UTC.
			e.printStackTrace();
		}

		return millionSeconds;
	}
	
	 /**
     * 验证手机号码的格式
     * @param phoneNum
     * @return
     */
    public static boolean isMobileNO(String phoneNum){
    	// Null or empty is rejected before matching.
    	if(TextUtils.isEmpty(phoneNum)) return false;
        // matches must cover the whole string: 1, then 3, 5 or 8, then nine digits, eleven in all.
        return phoneNum.matches("[1][358]\\d{9}");        
    }
    
    /**
     * 验证邮箱的格式
     * @param email
     * @return
     */
    public static boolean isEmail(String email) {
		// Local part of letters, digits, _, - and .; domain either '[' plus three dotted numeric
		// groups, or one or more dotted labels; then a 2–4 letter or 1–3 digit ending and an
		// optional ']'.
		String script = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		// The pattern is compiled again on every call.
		Pattern pattern = Pattern.compile(script); // 判断邮箱
		Matcher mail = pattern.matcher(email); // 使用正则表达式验证输入的邮箱是否合法;
		return mail.matches();

	}
    
    /**
	 * 数字转换为本地货币格式
	 * 
	 * @param number
	 */
	public static String format2Currency(double number) {
		// Symbol, grouping and number of decimals all follow the default locale.
		NumberFormat format = NumberFormat.getCurrencyInstance();
		String faktCurr = format.format(number);
		return faktCurr;
	}
	
	/**
	 * 数字转化为带逗号的格式
	 * @param number
	 * @return
	 */
	public static String format2ThousandPoints(double number){
		 // A default-locale number format that keeps at most three fraction digits; in an English
		 // locale 1234567.5 gives 1,234,567.5.
		 NumberFormat decimalFormat = DecimalFormat.getNumberInstance();  
		 String numberStrig = decimalFormat.format(number);
		 return numberStrig;
	}

}
