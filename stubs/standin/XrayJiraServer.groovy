/*
 * Replacement for Xray cloud (API v2, under /api/v2) and Jira cloud (REST API v3, under
 * /rest/api/3), which can't be had here: one local HTTP server on a localhost port, its state in
 * memory, its answers computed from the requests. It knows the client id and secret that Xray's
 * /authenticate accepts, the Jira user and token that Basic authorization must carry, and the
 * Jira projects. Point the plug-in at it with the settings xrayURL (<url>/api/v2) and jiraURL (<url>).
 *   XrayJiraServer <port> <client id> <client secret> <jira user> <jira token> <project key>...
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * State lives only in these maps and is lost when the process ends. Requests are served one at a
 * time through the synchronized handle. Any exception while handling becomes a 400 carrying the
 * exception text, where Xray and Jira answer with their own status codes and error bodies. Project
 * ids are numbered from 10000 in the order the keys are given, not read from Jira.
 */
class XrayJiraServer {
	final String clientId, clientSecret, jiraUser, jiraToken
	/** project key to project id */
	final Map<String, String> projects = [:]
	/** project id to its folder paths */
	final Map<String, Set<String>> folders = [:]
	/** issue key to issue: id, key, type, projectKey, summary, description, folder, tests, results, attachments */
	final Map<String, Map> issues = [:]
	final Map<String, Map> jobs = [:]
	final Set<String> tokens = []
	private int nextId = 10001
	private HttpServer server

	XrayJiraServer(String clientId, String clientSecret, String jiraUser, String jiraToken, List<String> projectKeys) {
		this.clientId = clientId
		this.clientSecret = clientSecret
		this.jiraUser = jiraUser
		this.jiraToken = jiraToken
		projectKeys.eachWithIndex { key, i ->
			projects[key] = (10000 + i).toString()
			folders[projects[key]] = ['/'] as Set
		}
	}

	static void main(String[] args) {
		XrayJiraServer server = new XrayJiraServer(args[1], args[2], args[3], args[4], args.drop(5) as List).start(args[0] as int)
		println "Xray and Jira replacement listening on ${server.url}"
	}

	XrayJiraServer start(int port) {
		server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
		server.createContext('/') { HttpExchange exchange -> handle(exchange) }
		server.start()
		return this
	}

	String getUrl() {
		return "http://localhost:${server.address.port}"
	}

	void stop() {
		server.stop(0)
	}

	private synchronized void handle(HttpExchange exchange) {
		String path = exchange.requestURI.path
		byte[] body = exchange.requestBody.bytes
		List answer
		try {
			answer = path.startsWith('/rest/api/3/') ? jira(exchange, path.substring(12), body) : xray(exchange, path - '/api/v2', body)
		} catch (Exception e) {
			answer = [400, [error: e.toString()]]
		}
		byte[] out = answer[1] == null ? new byte[0] : JsonOutput.toJson(answer[1]).getBytes('UTF-8')
		exchange.responseHeaders.add('Content-Type', 'application/json')
		exchange.sendResponseHeaders(answer[0], out.length ?: -1)
		exchange.responseBody.withStream { it.write(out) }
	}

	static String normalize(String path) {
		return '/' + path.tokenize('/').join('/')
	}

	private String newId() {
		return (nextId++).toString()
	}

	private Map issueById(String id) {
		return issues.values().find { it.id == id }
	}

	private Map newIssue(String type, String projectKey, String summary, String description) {
		String id = newId()
		String key = "${projectKey}-${issues.values().count { it.projectKey == projectKey } + 1}"
		issues[key] = [id: id, key: key, type: type, projectKey: projectKey, summary: summary, description: description,
			folder: '/', tests: [], results: [:], attachments: []]
		return issues[key]
	}

	private String self(Map issue) {
		return "${url}/rest/api/2/issue/${issue.id}"
	}

	private void addFolder(String projectId, String path) {
		List<String> names = normalize(path).tokenize('/')
		(1..names.size()).each { folders[projectId] << '/' + names.take(it).join('/') }
	}

	// XRAY

	private List xray(HttpExchange exchange, String route, byte[] body) {
		def json = body ? new JsonSlurper().parse(body) : null
		if (route == '/authenticate') {
			if (json.client_id != clientId || json.client_secret != clientSecret) {
				return [401, [error: 'Authentication failed. Invalid client credentials!']]
			}
			// Tokens are random UUIDs kept for the life of the server, so none ever expires,
			// unlike the expiring JSON web tokens Xray issues.
			String token = UUID.randomUUID().toString()
			tokens << token
			return [200, token]
		}
		if (!(exchange.requestHeaders.getFirst('Authorization') in tokens.collect { 'Bearer ' + it })) {
			return [401, [error: 'Authentication token missing or invalid']]
		}
		Matcher job = route =~ '^/import/test/bulk/([^/]+)/status$'
		if (job.find()) {
			return jobs[job.group(1)] ? [200, jobs[job.group(1)]] : [404, [error: 'Job not found']]
		}
		switch (route) {
			case '/import/test/bulk': return [200, [jobId: importTests(json)]]
			case '/import/execution': return importExecution(json)
			// Only the query text is read; GraphQL variables sent beside it are ignored, which a
			// real GraphQL endpoint would apply.
			case '/graphql': return [200, graphql(json.query)]
		}
		return [404, [error: "No route ${route}"]]
	}

	private String importTests(List tests) {
		List issuesMade = [], errors = []
		tests.eachWithIndex { test, i ->
			String projectId = projects[test.fields.project.key]
			if (!projectId) {
				errors << [elementNumber: i, errors: [project: "Project ${test.fields.project.key} not found"]]
				return
			}
			Map issue = newIssue('Test', test.fields.project.key, test.fields.summary, test.fields.description)
			issue.testType = test.testtype ?: 'Manual'
			issue.folder = normalize(test.xray_test_repository_folder ?: '/')
			addFolder(projectId, issue.folder)
			issuesMade << [id: issue.id, key: issue.key, self: self(issue)]
		}
		// The job is complete before its id is returned, so the status route never reports a
		// pending or working job, as Xray's asynchronous bulk import can.
		String jobId = UUID.randomUUID().toString().replace('-', '')
		String status = errors ? (issuesMade ? 'partially_successful' : 'failed') : 'successful'
		jobs[jobId] = [status: status, result: [issues: issuesMade, errors: errors, warnings: []]]
		return jobId
	}

	private List importExecution(Map json) {
		Map execution = json.testExecutionKey ? issues[json.testExecutionKey] : null
		if (json.testExecutionKey && execution?.type != 'Test Execution') {
			return [400, [error: "Test Execution ${json.testExecutionKey} not found"]]
		}
		List missing = json.tests*.testKey.findAll { issues[it]?.type != 'Test' }
		if (missing) {
			return [400, [error: "Tests not found: ${missing.join(', ')}"]]
		}
		String projectKey = json.info?.project ?: issues[json.tests[0]?.testKey]?.projectKey
		if (!execution && !projects[projectKey]) {
			return [400, [error: 'No project for the new Test Execution']]
		}
		execution = execution ?: newIssue('Test Execution', projectKey, null, null)
		execution.summary = json.info?.summary ?: execution.summary
		execution.description = json.info?.description ?: execution.description
		json.tests.each { result ->
			String testId = issues[result.testKey].id
			if (!(testId in execution.tests)) {
				execution.tests << testId
			}
			execution.results[result.testKey] = result.subMap(['status', 'start', 'finish', 'comment'])
		}
		return [200, [id: execution.id, key: execution.key, self: self(execution)]]
	}

	private Map graphql(String query) {
		// The query is not parsed as GraphQL. Regular expressions pick out the first supported
		// operation name and each argument written as name: "value", so only double-quoted string
		// arguments are seen, unlike Xray's GraphQL endpoint.
		Closure<String> argument = { String name ->
			Matcher m = query =~ /\b${name}\s*:\s*"([^"]*)"/
			return m.find() ? m.group(1) : null
		}
		Matcher op = query =~ /\b(getFolder|createFolder|deleteFolder|updateTestFolder|getTests|addTestsToTestExecution|removeTestsFromTestExecution|getTestExecution)\s*\(/
		Matcher idList = query =~ /testIssueIds\s*:\s*\[([^\]]*)\]/
		List<String> testIds = idList.find() ? (idList.group(1) =~ /"([^"]*)"/).collect { it[1] } : []
		Set<String> projectFolders = folders[argument('projectId')]
		String path = argument('path') == null ? null : normalize(argument('path'))
		Map issue = argument('issueId') ? issueById(argument('issueId')) : null
		switch (op.find() ? op.group(1) : null) {
			case 'getFolder':
				if (!projectFolders?.contains(path)) {
					return error("Folder ${path} not found")
				}
				return data('getFolder', [name: path.tokenize('/') ? path.tokenize('/').last() : '', path: path,
					folders: projectFolders.findAll { it.startsWith(path == '/' ? '/' : path + '/') && it != path }.toList()])
			case 'createFolder':
				if (projectFolders == null || projectFolders.contains(path)) {
					return error("Folder ${path} already exists or the project is unknown")
				}
				addFolder(argument('projectId'), path)
				return data('createFolder', [folder: [name: path.tokenize('/').last(), path: path, testsCount: 0], warnings: []])
			case 'deleteFolder':
				if (!projectFolders?.contains(path) || path == '/') {
					return error("Folder ${path} not found")
				}
				projectFolders.removeAll { it == path || it.startsWith(path + '/') }
				issues.values().findAll { it.type == 'Test' && !projectFolders.contains(it.folder) }.each { it.folder = '/' }
				return data('deleteFolder', 'Folder deleted')
			case 'updateTestFolder':
				String folder = normalize(argument('folderPath'))
				if (issue?.type != 'Test' || !folders[projects[issue.projectKey]].contains(folder)) {
					return error("Test or folder ${folder} not found")
				}
				issue.folder = folder
				return data('updateTestFolder', 'Test moved')
			case 'getTests':
				boolean descendants = query =~ /includeDescendants\s*:\s*true/
				int total = issues.values().count { it.type == 'Test' && projects[it.projectKey] == argument('projectId') &&
					(it.folder == path || descendants && it.folder.startsWith(path == '/' ? '/' : path + '/')) }
				// Only the count is real: results is always empty, and start and limit are fixed
				// whatever paging the query asks for, while Xray returns the matching tests.
				return data('getTests', [total: total, start: 0, limit: 100, results: []])
			case 'addTestsToTestExecution':
				if (issue?.type != 'Test Execution') {
					return error('Test Execution not found')
				}
				List added = testIds.findAll { issueById(it)?.type == 'Test' && !(it in issue.tests) }
				issue.tests.addAll(added)
				List others = testIds - added
				return data('addTestsToTestExecution', [addedTests: added, warning: others ? "Tests not added: ${others.join(', ')}" : null])
			case 'removeTestsFromTestExecution':
				if (issue?.type != 'Test Execution') {
					return error('Test Execution not found')
				}
				issue.tests.removeAll(testIds)
				return data('removeTestsFromTestExecution', 'Tests removed')
			case 'getTestExecution':
				if (issue?.type != 'Test Execution') {
					return data('getTestExecution', null)
				}
				List results = issue.tests.collect { Map test = issueById(it)
					// Every test type other than Gherkin is reported with kind Steps, whereas Xray
					// reports generic tests as Unstructured.
					[issueId: test.id, jira: [key: test.key, summary: test.summary], projectId: projects[test.projectKey], testType: [name: test.testType, kind: 'Gherkin' == test.testType ? 'Gherkin' : 'Steps']] }
				return data('getTestExecution', [issueId: issue.id, jira: [key: issue.key, summary: issue.summary],
					tests: [total: results.size(), start: 0, limit: 100, results: results]])
		}
		return error('Unsupported query')
	}

	private static Map data(String name, Object value) {
		return [data: [(name): value]]
	}

	private static Map error(String message) {
		return [errors: [[message: message]], data: null]
	}

	// JIRA

	private List jira(HttpExchange exchange, String route, byte[] body) {
		if (exchange.requestHeaders.getFirst('Authorization') != 'Basic ' + "${jiraUser}:${jiraToken}".bytes.encodeBase64()) {
			return [401, [errorMessages: ['Client must be authenticated to access this resource.']]]
		}
		String method = exchange.requestMethod
		Matcher m
		if ((m = route =~ '^project/([^/]+)$').find()) {
			String id = projects[m.group(1)]
			return id ? [200, [id: id, key: m.group(1), name: m.group(1)]] : [404, [errorMessages: ["No project could be found with key '${m.group(1)}'."]]]
		}
		if (route == 'dashboard') {
			// Dashboards are always reported as none, whatever the user has in Jira.
			return [200, [startAt: 0, maxResults: 20, total: 0, dashboards: []]]
		}
		if ((m = route =~ '^attachment/([^/]+)$').find() && method == 'DELETE') {
			Map issue = issues.values().find { it.attachments.any { a -> a.id == m.group(1) } }
			return issue?.attachments?.removeIf { it.id == m.group(1) } ? [204, null] : [404, [errorMessages: ['Attachment not found']]]
		}
		if (!(m = route =~ '^issue/([^/]+?)(/attachments)?$').find()) {
			return [404, [errorMessages: ["No route ${route}"]]]
		}
		Map issue = issues[m.group(1)] ?: issueById(m.group(1))
		if (!issue) {
			return [404, [errorMessages: ['Issue does not exist or you do not have permission to see it.']]]
		}
		if (m.group(2) && method == 'POST') {
			if (exchange.requestHeaders.getFirst('X-Atlassian-Token') != 'nocheck') {
				return [403, [errorMessages: ['XSRF check failed']]]
			}
			List added = multipartFiles(exchange.requestHeaders.getFirst('Content-Type'), body)
			issue.attachments.addAll(added)
			return [200, added.collect { it.subMap(['id', 'filename', 'size']) }]
		}
		if (method == 'PUT') {
			Map fields = new JsonSlurper().parse(body).fields
			issue.summary = fields.summary ?: issue.summary
			issue.description = fields.description ?: issue.description
			return [204, null]
		}
		return [200, [id: issue.id, key: issue.key, self: self(issue), fields: [summary: issue.summary, description: issue.description,
			issuetype: [name: issue.type], project: [id: projects[issue.projectKey], key: issue.projectKey],
			attachment: issue.attachments.collect { it.subMap(['id', 'filename', 'size']) }]]]
	}

	private List multipartFiles(String contentType, byte[] body) {
		String boundary = contentType.split('boundary=')[1]
		List parts = new String(body, 'ISO-8859-1').split(Pattern.quote('--' + boundary)).findAll { it.contains('filename="') }
		return parts.collect { String part ->
			int start = part.indexOf('\r\n\r\n') + 4
			byte[] content = part.substring(start, part.length() - 2).getBytes('ISO-8859-1')
			[id: newId(), filename: (part =~ /filename="([^"]*)"/)[0][1], size: content.length, content: content]
		}
	}
}
