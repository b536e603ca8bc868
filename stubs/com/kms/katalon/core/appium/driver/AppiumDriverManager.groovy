/*
 * Stand-in for the host, Katalon Studio. A device cloud can't be had here: this plain stand-in only records
 * and logs the mobile session it was asked to open.
 */
package com.kms.katalon.core.appium.driver

import com.kms.katalon.core.mobile.driver.MobileDriverType
import com.kms.katalon.core.util.KeywordUtil

import org.openqa.selenium.Capabilities

class AppiumDriverManager {
	static Map lastSession

	static void createMobileDriver(MobileDriverType driverType, Capabilities capabilities, URL url) {
		lastSession = [driverType: driverType, url: url, capabilities: capabilities.asMap()]
		KeywordUtil.logInfo("[stand-in] mobile session requested: ${lastSession}")
	}
}
