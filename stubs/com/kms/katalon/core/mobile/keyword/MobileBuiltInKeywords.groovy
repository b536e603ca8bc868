/*
 * Stand-in for the host, Katalon Studio. A phone can't be had here: this plain stand-in only records and logs
 * the local application start it was asked for.
 */
package com.kms.katalon.core.mobile.keyword

import com.kms.katalon.core.util.KeywordUtil

class MobileBuiltInKeywords {
	static Map lastStart

	static void startApplication(String appFile, boolean uninstallAfterCloseApp) {
		lastStart = [appFile: appFile, uninstallAfterCloseApp: uninstallAfterCloseApp]
		KeywordUtil.logInfo("[stand-in] local application start requested: ${lastStart}")
	}
}
