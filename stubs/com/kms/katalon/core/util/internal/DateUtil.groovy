/* Stand-in for the host, Katalon Studio: formats log times. */
package com.kms.katalon.core.util.internal

class DateUtil {
	static String getElapsedTime(long startTime, long endTime) {
		return String.format('%.3fs', (endTime - startTime) / 1000d)
	}

	static String getDateTimeFormatted(long time) {
		return new Date(time).format('yyyy-MM-dd HH:mm:ss')
	}
}
