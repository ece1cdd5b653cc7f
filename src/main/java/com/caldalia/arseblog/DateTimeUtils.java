package com.caldalia.arseblog;

import android.content.Context;

import com.caldalia.arseblog.utils.LocalDateTimeUtils;

import java.util.Date;

/**
 * Relative times such as "53 minutes ago", measured against now. Hands on to
 * LocalDateTimeUtils; keeps no context.
 */
class DateTimeUtils {

	private static final DateTimeUtils instance = new DateTimeUtils();

	private DateTimeUtils() {
	}

	static DateTimeUtils getInstance(Context ctx) {
		return instance;
	}

	String getTimeDiffString(long timestampMillis) {
		return LocalDateTimeUtils.Companion.generateFormattedElapsedTime(new Date(timestampMillis));
	}
}
