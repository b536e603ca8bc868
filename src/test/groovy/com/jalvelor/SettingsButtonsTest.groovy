/*
 * Presses the plug-in's settings-page buttons by running the runner with --button and a button
 * name followed by key=value page fields. The tests then run the testSyncXRAY test case that the
 * Xray button creates and check, through ProjectFixture, the values left in the plug-in's
 * properties file. The tests show that a sync checks both connections, fills in the Jira project
 * ID, replaces plain credentials with encrypted ones, and leaves them plain when saving fails.
 */
package com.jalvelor

import com.kms.katalon.util.CryptoUtil

import standin.ProjectFixture

import org.junit.After
import org.junit.Test

class SettingsButtonsTest {
	ProjectFixture project = new ProjectFixture()

	@After
	void close() {
		project.close()
	}

	void pressXrayButton(String clientSecret) {
		// The page fields go in as plain key=value arguments, and the test checks that encryptdata
		// and testtype are stored.
		project.run('--button', 'createSyncTest', "clientid=${ProjectFixture.CLIENT_ID}", "clientsecret=${clientSecret}", 'encryptdata=false', 'testtype=Manual')
	}

	@Test
	void xrayButtonScaffoldsATestCaseWhoseSyncEncryptsAndChecksBothConnections() {
		// Encryption is switched on and the Jira project ID is blanked before the button is
		// pressed, so the sync has to fill the ID in itself.
		project.settings(encryptdataXRAY: true, encryptdataJIRA: true, projectIDJIRA: '')
		pressXrayButton(ProjectFixture.CLIENT_SECRET)

		assert project.file('Test Cases/testSyncXRAY.tc').exists()
		assert project.setting('testtype') == 'Manual' && project.setting('encryptdata') == 'false'

		project.run('Test Cases/testSyncXRAY', 'default')

		assert project.exitCode == 0
		assert project.output.contains('XRAY is properly configured') && project.output.contains('JIRA is properly configured')
		assert project.setting('projectIDJIRA') == '10000'
		// After the sync, clientid is stored as two parts joined by a single colon instead of the
		// plain value.
		assert project.setting('clientid') ==~ /[^:]+:[^:]+/
		assert project.setting('jiraToken') != ProjectFixture.JIRA_TOKEN

		project.run('Test Suites/Xray/Regression', 'default')
		// Four issues result: one for each of the suite's three test cases, plus the execution.
		assert project.server.issues.size() == 4
	}

	@Test
	void syncReportsAWrongClientSecret() {
		// The button stores the wrong secret without complaint; the error only appears when the
		// sync test case runs.
		pressXrayButton('wrong')

		project.run('Test Cases/testSyncXRAY', 'default')

		assert project.output.contains('The clientID or ClientSecret is incorrect.')
		assert project.output.contains('END Test Cases/testSyncXRAY: FAILED')
	}

	@Test
	void syncStopsWhenTheCredentialsCannotBeSaved() {
		pressXrayButton(ProjectFixture.CLIENT_SECRET)
		project.settings(encryptdataXRAY: true, encryptdataJIRA: true)
		File profile = project.file('Profiles/default.glbl')
		// Moving the profile out of Profiles leaves GlobalVariable's xrayMasterPass null, which is
		// what makes the save fail.
		profile.renameTo(project.file('default.glbl'))
		project.run('Test Cases/testSyncXRAY', 'default')
		assert project.output.contains('Error while saving data : java.security.GeneralSecurityException: No master password')
		// A failed save leaves clientid in plain text.
		assert project.setting('clientid') == ProjectFixture.CLIENT_ID

		project.file('default.glbl').renameTo(profile)
		project.settings(jiraToken: 'wrong')
		project.run('Test Cases/testSyncXRAY', 'default')
		// one failure for Jira's answer and one for the stop, with no decryption of unsaved values after them
		assert project.output.contains('Error while saving data') && project.output.contains('FAILED: 2 failure(s)')
		assert project.setting('clientid') == ProjectFixture.CLIENT_ID
	}

	@Test
	void browserstackButtonSavesTheProfileThatALaterRunGets() {
		// The button stores the access key, and the toto_test configuration then receives it as
		// its Remote clientsecret.
		project.run('--button', 'saveBrowserstackProfile', 'key=bs-access-key')
		project.testCase('Caps', "assert com.kms.katalon.core.configuration.RunConfiguration.getDriverPreferencesProperties().Remote == [clientsecret: 'bs-access-key']")

		project.run('Test Cases/Caps', 'toto_test')

		assert project.exitCode == 0
	}

	@Test
	void mafunctionEncodesTheStoredCredentials() {
		project.testCase('Encode', 'import test.newpackage\nnewpackage.mafunction()')

		project.run('Test Cases/Encode', 'default')

		assert project.setting('clientid') == CryptoUtil.encode(CryptoUtil.getDefault(ProjectFixture.CLIENT_ID))
		assert project.setting('clientsecret') == CryptoUtil.encode(CryptoUtil.getDefault(ProjectFixture.CLIENT_SECRET))
	}
}
