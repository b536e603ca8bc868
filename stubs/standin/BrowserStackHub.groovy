/*
 * Plain stand-in for BrowserStack's WebDriver hub, which can't be had here: a local WebDriver
 * endpoint (http://localhost:<port>/wd/hub) that starts chromedriver and hands it every command,
 * opening each session on headless Chromium (Debian's chromium and chromium-driver) whatever was
 * asked for. A script beginning with "browserstack_executor:" is not handed on: its JSON is read,
 * logged and answered, as the hub does.
 *   BrowserStackHub <port>
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Unlike BrowserStack's hub, this stub listens only on loopback and checks no credentials, so any
 * username and access key sent are ignored; every other command goes to the local chromedriver,
 * whose answers, session ids included, pass back unchanged.
 */
class BrowserStackHub {
	static final String EXECUTOR = 'browserstack_executor:'
	/** the executor commands received, as read from their JSON */
	final List<Map> executorCommands = []
	private HttpServer server
	private Process chromedriver
	private int driverPort
	private HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

	static void main(String[] args) {
		BrowserStackHub hub = new BrowserStackHub().start(args[0] as int)
		println "BrowserStack hub stand-in listening on ${hub.url}"
	}

	BrowserStackHub start(int port) {
		driverPort = new ServerSocket(0).withCloseable { it.localPort }
		chromedriver = new ProcessBuilder('chromedriver', "--port=${driverPort}").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
		Runtime.runtime.addShutdownHook { chromedriver.destroy() }
		for (int i = 0; i < 100 && !ready(); i++) {
			Thread.sleep(100)
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
		server.createContext('/wd/hub') { HttpExchange exchange -> handle(exchange) }
		server.start()
		return this
	}

	String getUrl() {
		return "http://localhost:${server.address.port}/wd/hub"
	}

	void stop() {
		server.stop(0)
		chromedriver.destroy()
	}

	private boolean ready() {
		try {
			return send('GET', '/status', null).statusCode() == 200
		} catch (IOException e) {
			return false
		}
	}

	private HttpResponse<String> send(String method, String path, String body) {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:${driverPort}${path}")).header('Content-Type', 'application/json; charset=utf-8')
				.method(method, body ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody()).build()
		return client.send(request, HttpResponse.BodyHandlers.ofString())
	}

	private void handle(HttpExchange exchange) {
		String path = exchange.requestURI.path - '/wd/hub'
		String body = exchange.requestBody.getText('UTF-8')
		def json = body ? new JsonSlurper().parseText(body) : null
		String answer
		int status = 200
		if (exchange.requestMethod == 'POST' && path == '/session') {
			println "[BrowserStack hub stand-in] new session asked for ${json.desiredCapabilities ?: json.capabilities}"
			body = JsonOutput.toJson([capabilities: [alwaysMatch: [browserName: 'chrome', 'goog:chromeOptions': [binary: '/usr/bin/chromium',
				args: ['--headless', '--no-sandbox', '--disable-gpu', '--disable-dev-shm-usage', '--disable-background-networking', '--disable-component-update', '--disable-sync', '--no-first-run']]]]])
		}
		// Executor commands are only recorded and logged here, with a null value sent back,
		// whereas BrowserStack acts on them, for instance setting a session's status.
		if (path ==~ '/session/[^/]+/execute(/sync)?' && json?.script?.startsWith(EXECUTOR)) {
			Map command = new JsonSlurper().parseText(json.script.substring(EXECUTOR.length()))
			executorCommands << command
			println "[BrowserStack hub stand-in] executor action ${command.action} for ${command.arguments?.username}, timeout ${command.arguments?.timeout}"
			answer = JsonOutput.toJson([value: null])
		} else {
			HttpResponse<String> response = send(exchange.requestMethod, path, body)
			(status, answer) = [response.statusCode(), response.body()]
		}
		byte[] out = answer.getBytes('UTF-8')
		exchange.responseHeaders.add('Content-Type', 'application/json; charset=utf-8')
		exchange.sendResponseHeaders(status, out.length ?: -1)
		exchange.responseBody.withStream { it.write(out) }
	}
}
