/*
 * Runs the sample project's Regression suite through ProjectFixture, which copies the project into
 * a temporary folder, starts an XrayJiraServer and launches the runner in a separate JVM. The
 * tests then inspect that server's issues, folders and test execution, and the mapping file that
 * the run writes under settings/external. Several tests run the suite more than once, changing the
 * suite or test case files between runs, to check how a later sync updates what the first run
 * created. Because JUnit builds a new instance for each test, every test gets its own project copy
 * and server.
 */
import standin.ProjectFixture

import org.junit.After
import org.junit.Test

class XrayListenersTest {
	/**
	 * The suite path has no extension: run takes it as it is, and editSuite appends .ts to reach
	 * the file.
	 */
	static final String SUITE = 'Test Suites/Xray/Regression'
	ProjectFixture project = new ProjectFixture()

	@After
	void close() {
		project.close()
	}

	Map getExecution() {
		// The mapping file is parsed again on each call, so this always follows the latest run's
		// execution key.
		return project.server.issues[project.mapping.testExecutionKey]
	}

	void editSuite(Map replacements) {
		File suite = project.file("${SUITE}.ts")
		// The replacements are plain text and applied in order, and a pair that matches nothing
		// changes nothing. The keys end with '<' so that a path only matches when the closing tag
		// follows it, and never as the prefix of a longer path.
		replacements.each { from, to -> suite.text = suite.text.replace(from, to) }
	}

	void moveTestCase(String from, String to) {
		// File.renameTo does not create missing parent folders, so they are made first for both
		// the .tc file and the Scripts folder.
		project.file("Test Cases/${to}.tc").parentFile.mkdirs()
		project.file("Test Cases/${from}.tc").renameTo(project.file("Test Cases/${to}.tc"))
		project.file("Scripts/${to}").parentFile.mkdirs()
		project.file("Scripts/${from}").renameTo(project.file("Scripts/${to}"))
		// Only the suite's reference changes, so the suite still lists the test case at the same
		// position.
		editSuite(["Test Cases/${from}<": "Test Cases/${to}<"])
	}

	@Test
	void firstRunImportsTheTestsAndCreatesTheExecution() {
		project.run(SUITE, 'default')

		Map mapping = project.mapping
		// The mapping keeps the suite's order of test cases.
		assert mapping.tests*.path == ['Test Cases/Login/Valid', 'Test Cases/Cart/AddItem', 'Test Cases/Search']
		assert mapping.tests.every { project.server.issues[it.testKey].type == 'Test' }
		// The Jira folder is the test case path without 'Test Cases' and the name, for example
		// Login/Valid gives /Login.
		assert project.server.issues[mapping.tests[0].testKey].folder == '/Login'
		assert project.server.folders['10000'].containsAll(['/Login', '/Cart'])
		assert execution.summary == 'Regression'
		// The execution lists each test by xrayID, in suite order.
		assert execution.tests == mapping.tests*.xrayID
	}

	@Test
	void laterRunSyncsRenamedMovedAddedAndRemovedTests() {
		project.run(SUITE, 'default')
		Map first = project.mapping
		moveTestCase('Login/Valid', 'Login/ValidLogin')
		moveTestCase('Cart/AddItem', 'Basket/AddItem')
		editSuite(['Test Cases/Search<': 'Test Cases/Checkout/Pay<'])

		project.run(SUITE, 'default')

		Map mapping = project.mapping
		// A rename keeps the first run's issue key and updates the summary to the new name.
		assert project.server.issues[first.tests[0].testKey].summary == 'ValidLogin'
		assert project.server.issues[first.tests[1].testKey].folder == '/Basket'
		// Once AddItem moves to Basket, the emptied /Cart folder is removed.
		assert !project.server.folders['10000'].contains('/Cart')
		Map pay = mapping.tests.find { it.name == 'Pay' }
		assert execution.tests == [first.tests[0].xrayID, first.tests[1].xrayID, pay.xrayID]
		// Search left the suite, so its test moves to the archives and keeps its key.
		assert mapping.archives*.testKey == [first.tests[2].testKey]
		assert execution.results[pay.testKey].status == 'PASSED'

		editSuite(['Test Cases/Checkout/Pay<': 'Test Cases/Search<'])
		int issueCount = project.server.issues.size()
		project.run(SUITE, 'default')

		// Putting Search back reuses its archived issue, so no issue is created, and Pay is
		// archived in its place.
		assert project.server.issues.size() == issueCount
		assert execution.tests.contains(first.tests[2].xrayID)
		assert project.mapping.archives*.name == ['Pay']
	}

	@Test
	void afterSuiteSendsTheResultsAndAttachesTheReport() {
		project.run(SUITE, 'default')

		File report = project.reportFolder.listFiles().find { it.name.endsWith('_katalon_report.html') }
		assert report.text.contains('TEST CASE : AddItem')
		Map tests = project.mapping.tests.collectEntries { [it.name, it.testKey] }
		assert execution.results[tests.Valid].status == 'PASSED'
		assert execution.results[tests.AddItem].status == 'FAILED'
		assert execution.results[tests.AddItem].comment.contains('the cart should hold three items')
		def log = new XmlSlurper().parse(new File(project.reportFolder, 'execution0.log'))
		long start = log.testCase.find { it.@name == 'AddItem' }.@startTime.toLong()
		// The expected start time is rebuilt from the startTime that execution0.log records for
		// AddItem.
		assert execution.results[tests.AddItem].start == new Date(start).format("yyyy-MM-dd'T'HH:mm:ss") + '+01:00'
		assert execution.attachments*.filename == [report.name]

		Thread.sleep(1000)
		project.run(SUITE, 'default')
		// Without savehistory, the second run still leaves a single attachment; with savehistory
		// set to true, the third run adds one more.
		assert execution.attachments.size() == 1

		project.settings(savehistory: true)
		Thread.sleep(1000)
		project.run(SUITE, 'default')
		assert execution.attachments.size() == 2
	}

	@Test
	void afterSuiteSendsTheResultsWithoutTheReportOrATolerance() {
		// Deletes the tolerencedefects line outright rather than blanking it, so the run has no
		// tolerance value at all.
		project.file(ProjectFixture.PROPERTIES_PATH).with { text = text.readLines().findAll { !it.startsWith('tolerencedefects') }.join('\n') }
		project.settings(beautifulReport: false)

		project.run(SUITE, 'default')

		assert !project.reportFolder.listFiles().any { it.name.endsWith('_katalon_report.html') }
		// Even with no report and no tolerance, every mapped test still gets a result.
		assert execution.results.keySet() == project.mapping.tests*.testKey as Set
	}

	@Test
	void quotesAndLineBreaksInADescriptionReachXrayAndJira() {
		File testCase = project.file('Test Cases/Login/Valid.tc')
		testCase.text = testCase.text.replace('Logs in with valid credentials', 'Logs in as "admin"')
		project.run(SUITE, 'default')
		Map valid = project.server.issues[project.mapping.tests[0].testKey]
		assert valid.description == 'Logs in as "admin"'

		testCase.text = testCase.text.replace('Logs in as "admin"', 'Logs in\nas "root"')
		project.run(SUITE, 'default')

		// A description with a line break comes back as nested content nodes rather than a plain
		// string. The map read before this run is checked again afterwards.
		assert valid.description.content[0].content[0].text == 'Logs in\nas "root"'
	}

	@Test
	void wrongClientSecretStopsTheSync() {
		project.settings(clientsecret: 'wrong')

		project.run(SUITE, 'default')

		// A 401 ends the run with exit code 1, before any mapping file is written or any issue is
		// created.
		assert project.exitCode == 1
		assert project.output.contains('ERROR 401')
		assert !project.mappingFile.exists()
		assert project.server.issues.isEmpty()
	}
}
