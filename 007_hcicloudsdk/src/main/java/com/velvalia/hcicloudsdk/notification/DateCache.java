/*
 * Parses the date strings carried in a push message response into DateEntry objects when it is
 * constructed. Only strings matching "yyyy-MM-dd HH:mm:ss" are kept. getDates exposes the
 * resulting list and getSource exposes the response.
 */
package com.velvalia.hcicloudsdk.notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class DateCache {
	public final ArrayList<DateEntry> getDates() {
		// Returns the internal list itself, so changes by the caller affect this cache.
		return dates;
	}

	/**
	 * The pattern uses 24-hour hours (HH), and this one formatter is shared by every instance.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	// 日期属性对象的集合
	private ArrayList<DateEntry> dates;
	private PushMessageResponse source;

	public DateCache(String message, PushMessageResponse source) {
		this.source = source;
		loadDates();
	}

	/**
	 * Walks response → result data → time info → date list; if the source or any object in that
	 * chain is null, the constructor throws NullPointerException.
	 */
	private void loadDates() {
		// 实例化日期属性对象的集合
		dates = new ArrayList<DateEntry>();
		// 从PushMessageResponse类获得ResultData类
		PushMessageResponse.ResultData resultData = source.getResultData();
		// 获得PushMessageResponse类->ResultData类->TimeInfo->DateList
		PushMessageResponse.TimeInfo timeInfo = resultData.getTimeInfo();
		PushMessageResponse.DateList dateList = timeInfo.getDateList();
		resultData.getMessageInfo();
		ArrayList<String> dateStrings = dateList.getDateStrings();
		/**
		 * 先将获得的日期字符串根据字符串格式dateFormat解释为一个日期对象， 并配置dates日期对象集合
		 */

		for (int i = 0; i < dateStrings.size(); i++) {
			String dateString = dateStrings.get(i);
			Date date = null;
			try {
				// 解释日期字符串为日期对象
				date = dateFormat.parse(dateString);
				// 实例化日期属性对象
				DateEntry entry = new DateEntry();
				// 设置日期属性对象的日期属性
				entry.setDate(date);
				// 加入日期集合
				dates.add(entry);
			} catch (ParseException e) {
				// A string that fails to parse is printed and skipped, so the list may be shorter
				// than the input strings.
				e.printStackTrace();
			}
		}
	}

	/**
	 * A non-static inner class holding one parsed Date.
	 */
	final class DateEntry {
		public final Date getDate() {
			return date;
		}

		public final void setDate(Date date) {
			this.date = date;
		}

		private Date date;

	}

	/**
	 * @return source
	 */
	public final PushMessageResponse getSource() {
		return source;
	}
}
