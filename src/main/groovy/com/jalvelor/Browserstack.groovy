/*
 * Routes test actions between a local setup and BrowserStack's cloud, taking device, platform,
 * browser and endpoint values from the active run configuration's "Remote" driver preferences.
 * startApplication is the entry point for mobile runs. A run configuration whose name begins with
 * "bs" builds Appium capabilities from those preferences and opens an iOS or Android session on
 * the cloud URL; any other configuration starts the app on the local device. The other static
 * helpers act on the web driver already held by DriverFactory, so a browser session must exist
 * before they are called.
 */
package com.jalvelor

import com.kms.katalon.core.appium.driver.AppiumDriverManager
import com.kms.katalon.core.configuration.RunConfiguration
import com.kms.katalon.core.mobile.driver.MobileDriverType
import com.kms.katalon.core.mobile.keyword.MobileBuiltInKeywords
import com.kms.katalon.core.testobject.SelectorMethod
import com.kms.katalon.core.testobject.TestObject
import com.kms.katalon.core.util.KeywordUtil
import com.kms.katalon.core.webui.driver.DriverFactory
import com.kms.katalon.core.webui.keyword.WebUiBuiltInKeywords

import groovy.json.JsonOutput

import java.util.concurrent.TimeUnit

import org.openqa.selenium.By
import org.openqa.selenium.JavascriptExecutor
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.remote.DesiredCapabilities
import org.openqa.selenium.remote.LocalFileDetector
import org.openqa.selenium.remote.RemoteWebDriver
import org.openqa.selenium.support.events.EventFiringWebDriver

/**
 * Extends the built-in web keywords so tests can reach these static helpers through one class; it
 * declares no fields of its own.
 */
public class Browserstack extends WebUiBuiltInKeywords{

	/*
	 * Method to start application.
	 * Use it instead of Mobile.startApplication in your test scripts to enable
	 * switching between local and cloud devices dynamically.
	 * 
	 * @param appPath 					- local path of the application
	 * @param bs_id						- BrowserStack app id
	 * @param uninstallAfterCloseApp	- boolean, uninstall on close
	 */

	static void startApplication(String appPath, String bs_id, boolean uninstallAfterCloseApp)
	{
		KeywordUtil.logInfo("[BrowserStack Info] Thank you for using the BrowserStack Integration plugin! If you have questions : https://store.katalon.com/product/45/BrowserStack-Integration#qa-content")

		String runConfigName = RunConfiguration.getProperty("Name")

		// The prefix check ignores case, so names such as "BS-iPhone" or "bs_android" both select
		// the cloud branch.
		if (runConfigName.toLowerCase().startsWith("bs"))
		{
			KeywordUtil.logInfo("[BrowserStack Info] Current run configuration: " + runConfigName)

			KeywordUtil.logInfo('[BrowserStack Info] Cloud device activated')

			if (bs_id == null || bs_id.trim().isEmpty())
			{
				KeywordUtil.markErrorAndStop("[BrowserStack Info] Missing Browserstack ID")
			}

			// This preference map supplies every capability passed to the driver, plus the
			// "platform", "cloudURL" and device values read below.
			Map caps = RunConfiguration.getDriverPreferencesProperties().get("Remote")
			DesiredCapabilities capabilities = new DesiredCapabilities(caps)

			// Replaces any "app" value from the preferences with the given BrowserStack ID, so the
			// session is opened with that ID as its app.
			capabilities.setCapability("app", bs_id)

			String platform = caps.get("platform")
			String device = caps.get("device")
			String os_version = caps.get("os_version")

			// Validations

			if (device == null || device.trim().isEmpty())
			{
				KeywordUtil.markErrorAndStop("[BrowserStack Info] Missing device name")
			}

			if (os_version == null || os_version.trim().isEmpty())
			{
				KeywordUtil.markErrorAndStop("[BrowserStack Info] Missing device os version")
			}

			// A platform value other than ios or android creates no driver, and the method returns
			// without logging an error.
			if (platform.toLowerCase() == "ios")
			{
				KeywordUtil.logInfo('[BrowserStack Info] iOS')
				// The endpoint comes from the "cloudURL" preference, and new URL throws
				// MalformedURLException if that value is absent or malformed.
				AppiumDriverManager.createMobileDriver(MobileDriverType.IOS_DRIVER, capabilities, new URL((String) caps.get("cloudURL")))
			}

			else if (platform.toLowerCase() == "android")
			{
				KeywordUtil.logInfo('[BrowserStack Info] Android')
				AppiumDriverManager.createMobileDriver(MobileDriverType.ANDROID_DRIVER, capabilities, new URL((String) caps.get("cloudURL")))
			}

		}
		else if (appPath == null || appPath.trim().isEmpty())
		{
			KeywordUtil.markErrorAndStop("[BrowserStack Info] The application path is missing")
		}
		else
		{
			KeywordUtil.logInfo('[BrowserStack Info] Local simulator activated')

			// Non-cloud configurations use Katalon's standard start, so the same test script runs
			// unchanged in both modes.
			MobileBuiltInKeywords.startApplication(appPath, uninstallAfterCloseApp)
		}
	}
	
	static void uploadFile(TestObject testObject, String filePath){
		// The BASIC selector text is used directly as an XPath, so the test object must hold an
		// XPath expression in basic mode.
		String path = testObject.getSelectorCollection().get(SelectorMethod.BASIC)
		EventFiringWebDriver driver = DriverFactory.getWebDriver()
		// Unwraps the event-firing wrapper to reach the remote driver, the object on which a file
		// detector can be set.
		RemoteWebDriver remoteWebDriver = driver.getWrappedDriver()
		// LocalFileDetector makes sendKeys upload the local file to the remote node and type the
		// remote copy's path into the input. Without it, the remote browser would look for
		// filePath on its own machine.
		remoteWebDriver.setFileDetector(new LocalFileDetector())
		WebElement fileInput = remoteWebDriver.findElement(By.xpath(path))
		fileInput.sendKeys(filePath)
		
		
	}
	
	static void navigateToUrlAuth(String url,String user,String password){
		WebDriver driver = DriverFactory.getWebDriver()
		JavascriptExecutor js = driver
		// The URL is passed as a script argument, so it is treated as data rather than spliced
		// into the script text.
		js.executeScript("window.location.href=arguments[0]", url)
		// This implicit wait stays on the driver for the rest of the session and affects later
		// element lookups as well.
		driver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS)
		// credentials are JSON-escaped; the timeout is passed to the BrowserStack executor
		js.executeScript('browserstack_executor: {"action": "sendBasicAuth", "arguments": {"username":' + JsonOutput.toJson(user) + ', "password": ' + JsonOutput.toJson(password) + ', "timeout": "20"}}')
	}
	
	static String getCurrentRemoteBrowser()
	{
		Map caps = RunConfiguration.getDriverPreferencesProperties().get("Remote")

		// Returns the "browser" preference as stored, or null when the Remote preferences lack
		// that key.
		String browser = caps.get("browser")

		return browser

	}
}
