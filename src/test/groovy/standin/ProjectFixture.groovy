package standin

import groovy.json.JsonSlurper

/** A copy of the sample project, pointed at an Xray and Jira replacement, and run through the runner in its own JVM. */
class ProjectFixture {
	static final String CLIENT_ID = 'client-1', CLIENT_SECRET = 'secret-1', JIRA_USER = 'qa@example.com', JIRA_TOKEN = 'jira-token'
	static final String PROPERTIES_PATH = 'settings/external/com.jalvelor.Xray.properties'
	final XrayJiraServer server = new XrayJiraServer(CLIENT_ID, CLIENT_SECRET, JIRA_USER, JIRA_TOKEN, ['DEMO']).start(0)
	final File dir = File.createTempDir()
	String output
	int exitCode

	ProjectFixture() {
		['cp', '-r', 'stubs/sample-project/.', dir.path].execute().waitFor()
		file('Reports').deleteDir()
		file('settings/external').eachFileMatch(~/.*\.xray/) { it.delete() }
		settings(xrayURL: "${server.url}/api/v2", jiraURL: server.url, clientid: CLIENT_ID, clientsecret: CLIENT_SECRET,
			jiraUsername: JIRA_USER, jiraToken: JIRA_TOKEN)
	}

	File file(String path) {
		return new File(dir, path)
	}

	/** Writes settings as the plug-in does, each value as JSON text. */
	void settings(Map values) {
		Properties properties = loadSettings()
		values.each { key, value -> properties.setProperty(key, value instanceof CharSequence ? "\"${value}\"" : value.toString()) }
		file(PROPERTIES_PATH).withOutputStream { properties.store(it, null) }
	}

	String setting(String key) {
		return new JsonSlurper().parseText(loadSettings().getProperty(key))
	}

	private Properties loadSettings() {
		Properties properties = new Properties()
		file(PROPERTIES_PATH).withInputStream { properties.load(it) }
		return properties
	}

	/** Runs KatalonRunner with these arguments from the project folder. */
	String run(String... args) {
		Process process = new ProcessBuilder(['java', '-cp', System.getProperty('java.class.path'), KatalonRunner.name] + (args as List))
				.directory(dir).redirectErrorStream(true).start()
		output = process.inputStream.text
		exitCode = process.waitFor()
		return output
	}

	/** Adds a test case with this script, linked to no suite. */
	void testCase(String id, String script) {
		file("Test Cases/${id}.tc").with {
			parentFile.mkdirs()
			text = "<TestCaseEntity><name>${id}</name><testCaseGuid>${UUID.randomUUID()}</testCaseGuid></TestCaseEntity>"
		}
		file("Scripts/${id}/Script1.groovy").with {
			parentFile.mkdirs()
			text = script
		}
	}

	/** The sample suite's mapping file, named by its guid. */
	File getMappingFile() {
		return file('settings/external/5e6f7a8b9c0d4e1f8a2b3c4d5e6f7a8b.xray')
	}

	Map getMapping() {
		return new JsonSlurper().parse(mappingFile)
	}

	File getReportFolder() {
		return file('Reports').listFiles().max { it.name }
	}

	void close() {
		server.stop()
		dir.deleteDir()
	}
}
