package com.jalvelor

import com.sun.net.httpserver.HttpServer

import groovy.json.JsonOutput

import standin.BrowserStackHub
import standin.ProjectFixture

import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class BrowserstackTest {
	/**
	 * Each script is run on its own, so every script gets these imports put in front of it.
	 */
	static final String IMPORTS = '''import com.jalvelor.Browserstack
import com.kms.katalon.core.testobject.SelectorMethod
import com.kms.katalon.core.testobject.TestObject
import com.kms.katalon.core.webui.driver.DriverFactory
import com.kms.katalon.core.webui.keyword.WebUiBuiltInKeywords as WebUI
'''
	static BrowserStackHub hub
	ProjectFixture project = new ProjectFixture()

	@BeforeClass
	static void startHub() {
		// Port 0 lets the system choose a free port, which hub.url then reports.
		hub = new BrowserStackHub().start(0)
	}

	@AfterClass
	static void stopHub() {
		hub.stop()
	}

	@After
	void close() {
		project.close()
	}

	void runConfiguration(String name, Map remote) {
		// Writes or overwrites settings/run/<name>.json with Remote as its only key.
		project.file("settings/run/${name}.json").text = JsonOutput.toJson([Remote: remote])
	}

	String run(String configuration, String script) {
		// Every call rewrites the same Keyword test case, so each run executes only the latest
		// script.
		project.testCase('Keyword', IMPORTS + script)
		return project.run('Test Cases/Keyword', configuration)
	}

	@Test
	void startApplicationOpensACloudSessionOnEitherPlatform() {
		['ios', 'android'].each {
			runConfiguration("bs_${it}", [platform: it, device: 'Phone', os_version: '1', cloudURL: 'http://localhost:9/wd/hub'])
			run("bs_${it}", "Browserstack.startApplication('app.ipa', 'bs://app-1', false)")
			// The platform chooses the driver type, for example android gives ANDROID_DRIVER. The
			// check stops before the capabilities because the log prints the whole map.
			assert project.output.contains("mobile session requested: [driverType:${it.toUpperCase()}_DRIVER, url:http://localhost:9/wd/hub")
			assert project.output.contains('app:bs://app-1')
		}
	}

	@Test
	void startApplicationStopsOnAMissingValue() {
		Map remote = [platform: 'ios', device: 'Phone', os_version: '1', cloudURL: 'http://localhost:9/wd/hub']
		// Each triple holds the app ID, the Remote preferences and the expected message. A blank
		// ID or os_version counts as missing, just as a device key that is absent does.
		[[' ', remote, 'Missing Browserstack ID'], ['bs://app-1', remote.findAll { it.key != 'device' }, 'Missing device name'],
			['bs://app-1', remote + [os_version: ' '], 'Missing device os version']].each { String id, Map caps, String message ->
			runConfiguration('bs_ios', caps)
			run('bs_ios', "Browserstack.startApplication('app.ipa', '${id}', false)")
			assert project.output.contains("END Test Cases/Keyword: FAILED [BrowserStack Info] ${message}")
			// Validation fails the test case before any mobile session is requested.
			assert !project.output.contains('mobile session requested')
		}

		// The default configuration has no Remote preferences, and an empty application path fails
		// the test case on its own.
		run('default', "Browserstack.startApplication('', 'bs://app-1', false)")
		assert project.output.contains('END Test Cases/Keyword: FAILED [BrowserStack Info] The application path is missing')
	}

	@Test
	void startApplicationStartsTheAppLocallyOtherwise() {
		// With the last argument set to true, the app starts locally and the file and uninstall
		// flag are passed on unchanged.
		run('default', "Browserstack.startApplication('app.apk', 'bs://app-1', true)")
		assert project.output.contains('local application start requested: [appFile:app.apk, uninstallAfterCloseApp:true]')
	}

	@Test
	void uploadFileSendsALocalFileToTheRemoteBrowser() {
		runConfiguration('remote', [browser: 'chrome', cloudURL: hub.url])
		File upload = project.file('upload.txt')
		upload.text = 'report'
		// The page is a data URL holding one file input. The script reads the chosen file's name
		// back through JavaScript to prove the upload reached the remote browser.
		run('remote', """WebUI.openBrowser('data:text/html,<input type="file" id="upload">')
Browserstack.uploadFile(new TestObject(selectorCollection: [(SelectorMethod.BASIC): '//input[@id="upload"]']), '${upload.path}')
String name = DriverFactory.getWebDriver().executeScript('return document.getElementById("upload").files[0].name')
WebUI.closeBrowser()
assert name == 'upload.txt'""")
		assert project.exitCode == 0
	}

	@Test
	void navigateToUrlAuthOpensThePageAndSendsTheCredentialsToTheHub() {
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
		// The site answers 200 with no body, since a length of -1 sends none.
		site.createContext('/area') { it.sendResponseHeaders(200, -1); it.close() }
		site.start()
		String url = "http://localhost:${site.address.port}/area"
		runConfiguration('remote', [browser: 'chrome', cloudURL: hub.url])
		run('remote', """WebUI.openBrowser('')
Browserstack.navigateToUrlAuth('${url}', 'alice', 'pa"ss')
String current = DriverFactory.getWebDriver().currentUrl
WebUI.closeBrowser()
assert current == '${url}'""")
		site.stop(0)
		assert project.exitCode == 0
		// The credentials reach the hub unchanged, quote included, with the timeout sent as the
		// text '20'.
		assert hub.executorCommands.last() == [action: 'sendBasicAuth', arguments: [username: 'alice', password: 'pa"ss', timeout: '20']]
	}

	@Test
	void getCurrentRemoteBrowserReadsTheRemotePreferences() {
		// No cloudURL is needed because this script never opens a browser.
		runConfiguration('remote', [browser: 'firefox'])
		run('remote', "assert Browserstack.getCurrentRemoteBrowser() == 'firefox'")
		assert project.exitCode == 0
	}
}
