/*
 * Stand-in for the host, Katalon Studio: opens the test's browser session on the Remote preferences' cloudURL
 * with those capabilities, and hands it out wrapped in an EventFiringWebDriver.
 */
package com.kms.katalon.core.webui.driver

import com.kms.katalon.core.configuration.RunConfiguration

import org.openqa.selenium.WebDriver
import org.openqa.selenium.remote.DesiredCapabilities
import org.openqa.selenium.remote.RemoteWebDriver
import org.openqa.selenium.support.events.EventFiringWebDriver

class DriverFactory {
	private static EventFiringWebDriver driver

	static WebDriver openWebDriver() {
		Map caps = RunConfiguration.getDriverPreferencesProperties().get('Remote')
		driver = new EventFiringWebDriver(new RemoteWebDriver(new URL((String) caps.get('cloudURL')), new DesiredCapabilities(caps)))
		return driver
	}

	static WebDriver getWebDriver() {
		return driver
	}

	static void closeWebDriver() {
		driver?.quit()
		driver = null
	}
}
