/* Stand-in for the host, Katalon Studio: the web keywords that open and close the browser of a test case. */
package com.kms.katalon.core.webui.keyword

import com.kms.katalon.core.webui.driver.DriverFactory

class WebUiBuiltInKeywords {
	static void openBrowser(String url) {
		DriverFactory.openWebDriver()
		if (url) {
			DriverFactory.getWebDriver().get(url)
		}
	}

	static void closeBrowser() {
		DriverFactory.closeWebDriver()
	}
}
