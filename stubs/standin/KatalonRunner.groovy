/*
 * Stand-in for the host, Katalon Studio: a short runner that does the host's part of an execution
 * and no more. Run it from a Katalon project folder:
 *   KatalonRunner <test suite id or test case id> <run configuration name>
 *     sets RunConfiguration (a new report folder under Reports/, the run configuration read from
 *     settings/run/<name>.json as {"<driver type>": {preferences}}), calls the @BeforeTestSuite
 *     methods of the listeners that katalon-plugin.json registers, runs each test case that the
 *     suite's .ts file links (its Scripts/<case>/*.groovy, each top-level statement a step),
 *     writes the suite log into the report folder, then calls the @AfterTestSuite methods.
 *   KatalonRunner --button <settings component key> [field=value ...]
 *     presses a settings-page button: calls handle on the class the component names, with the
 *     fields given, and an IActionProvider that saves custom profiles into settings/run/.
 * It exits with 1 when anything failed.
 */
package standin

import com.kms.katalon.core.annotation.AfterTestSuite
import com.kms.katalon.core.annotation.BeforeTestSuite
import com.kms.katalon.core.configuration.RunConfiguration
import com.kms.katalon.core.context.TestSuiteContext
import com.kms.katalon.core.exception.StepFailedException
import com.kms.katalon.core.keyword.CustomProfile
import com.kms.katalon.core.keyword.IActionProvider
import com.kms.katalon.core.keyword.IContext
import com.kms.katalon.core.logging.TestSuiteXMLLogParser
import com.kms.katalon.core.logging.model.ILogRecord
import com.kms.katalon.core.logging.model.TestCaseLogRecord
import com.kms.katalon.core.logging.model.TestStatus.TestStatusValue
import com.kms.katalon.core.logging.model.TestStepLogRecord
import com.kms.katalon.core.logging.model.TestSuiteLogRecord

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.xml.MarkupBuilder

import java.lang.annotation.Annotation

import org.codehaus.groovy.ast.ClassHelper
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.Parameter
import org.codehaus.groovy.ast.expr.ArgumentListExpression
import org.codehaus.groovy.ast.expr.ConstantExpression
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression
import org.codehaus.groovy.ast.stmt.BlockStatement
import org.codehaus.groovy.ast.stmt.ExpressionStatement
import org.codehaus.groovy.classgen.GeneratorContext
import org.codehaus.groovy.control.CompilationFailedException
import org.codehaus.groovy.control.CompilePhase
import org.codehaus.groovy.control.CompilerConfiguration
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.control.customizers.CompilationCustomizer

class KatalonRunner {
	static TestCaseLogRecord currentCase
	static TestStepLogRecord currentStep
	static int failures = 0

	static void main(String[] args) {
		RunConfiguration.projectDir = new File('').absolutePath
		def plugin = new JsonSlurper().parse(KatalonRunner.getResource('/katalon-plugin.json'))
		try {
			args[0] == '--button' ? pressButton(plugin, args) : run(plugin, args[0], args[1])
		} catch (Throwable e) {
			e.printStackTrace()
			failures++
		}
		println(failures ? "FAILED: ${failures} failure(s)" : 'PASSED')
		System.exit(failures ? 1 : 0)
	}

	static void run(def plugin, String id, String configName) {
		File reportFolder = new File(RunConfiguration.projectDir, "Reports/${new Date().format('yyyyMMdd_HHmmss_SSS')}")
		reportFolder.mkdirs()
		RunConfiguration.reportFolder = reportFolder.path
		RunConfiguration.properties.Name = configName
		File config = new File(RunConfiguration.projectDir, "settings/run/${configName}.json")
		RunConfiguration.driverPreferencesProperties = config.exists() ? new JsonSlurper().parse(config) : [:]
		if (id.startsWith('Test Cases/')) {
			runTestCase(id)
			return
		}
		TestSuiteContext context = new TestSuiteContext(testSuiteId: id)
		List listeners = plugin.listeners.collect { Class.forName(it).newInstance() }
		callListeners(listeners, BeforeTestSuite, context)
		TestSuiteLogRecord suite = new TestSuiteLogRecord(id: id, name: id.tokenize('/').last(), startTime: System.currentTimeMillis(),
		hostName: InetAddress.localHost.hostName, os: System.getProperty('os.name'), appVersion: 'stand-in runner')
		def links = new XmlSlurper().parse(new File(RunConfiguration.projectDir, "${id}.ts")).testCaseLink
		links.findAll { it.isRun.text() == 'true' }.each { suite.children << runTestCase(it.testCaseId.text()) }
		suite.endTime = System.currentTimeMillis()
		writeLog(suite, reportFolder)
		callListeners(listeners, AfterTestSuite, context)
	}

	static void callListeners(List listeners, Class<? extends Annotation> annotation, TestSuiteContext context) {
		listeners.each { listener ->
			listener.class.methods.findAll { it.isAnnotationPresent(annotation) }.each {
				try {
					it.invoke(listener, context)
				} catch (Throwable e) {
					(e.cause ?: e).printStackTrace()
					failures++
				}
			}
		}
	}

	static TestCaseLogRecord runTestCase(String id) {
		def testCase = new XmlSlurper().parse(new File(RunConfiguration.projectDir, "${id}.tc"))
		currentCase = new TestCaseLogRecord(id: id, name: id.tokenize('/').last(), description: testCase.description.text(), startTime: System.currentTimeMillis())
		println "START ${id}"
		File scripts = new File(RunConfiguration.projectDir, 'Scripts/' + id.substring('Test Cases/'.length()))
		File script = scripts.listFiles().findAll { it.name.endsWith('.groovy') }.max { it.lastModified() }
		try {
			parse(script.text).run()
		} catch (StepFailedException | AssertionError e) {
			failStep(e.message)
		} catch (CompilationFailedException | Exception e) {
			failStep(e.toString(), TestStatusValue.ERROR)
		}
		step(null)
		TestCaseLogRecord record = currentCase
		record.endTime = System.currentTimeMillis()
		currentCase = null
		println "END ${id}: ${record.status.statusValue} ${record.message ?: ''}"
		return record
	}

	/** Parses a test case script so that each top-level statement first opens a step named by its text. */
	static Script parse(String text) {
		List<String> lines = text.readLines()
		CompilerConfiguration config = new CompilerConfiguration()
		config.addCompilationCustomizers(new CompilationCustomizer(CompilePhase.SEMANTIC_ANALYSIS) {
			void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
				if (classNode.isScript()) {
					BlockStatement block = (BlockStatement) classNode.getMethod('run', Parameter.EMPTY_ARRAY).code
					def statements = block.statements.collectMany {
						String name = lines.subList(it.lineNumber - 1, it.lastLineNumber).join('\n').trim()
						[new ExpressionStatement(new StaticMethodCallExpression(ClassHelper.make(KatalonRunner), 'step', new ArgumentListExpression(new ConstantExpression(name)))), it]
					}
					block.statements.clear()
					block.statements.addAll(statements)
				}
			}
		})
		return new GroovyShell(KatalonRunner.classLoader, config).parse(text)
	}

	static void step(String name) {
		currentStep?.endTime = System.currentTimeMillis()
		currentStep = name == null ? null : new TestStepLogRecord(name: name, startTime: System.currentTimeMillis())
		if (currentStep) {
			currentCase.children << currentStep
		}
	}

	/** Marks the running step and test case failed; the first failure gives the test case its message. */
	static void failStep(String message, TestStatusValue value = TestStatusValue.FAILED) {
		failures++
		[currentStep, currentCase].findAll { it && it.status.statusValue == TestStatusValue.PASSED }.each {
			it.status.statusValue = value
			it.message = message
		}
	}

	static void writeLog(TestSuiteLogRecord suite, File folder) {
		new File(folder, TestSuiteXMLLogParser.LOG_NAME).withWriter('UTF-8') { writer ->
			new MarkupBuilder(writer).testSuite(attributes(suite) + [hostName: suite.hostName, os: suite.os, appVersion: suite.appVersion]) {
				suite.children.each { c ->
					testCase(attributes(c)) {
						c.children.each { s -> testStep(attributes(s)) }
					}
				}
			}
		}
	}

	static Map attributes(ILogRecord record) {
		return [id: record.id ?: '', name: record.name, description: record.description ?: '', message: record.message ?: '',
			startTime: record.startTime, endTime: record.endTime, status: record.status.statusValue]
	}

	static void pressButton(def plugin, String[] args) {
		def component = plugin.settingPage.components.find { it.key == args[1] }
		Map<String, Object> fields = args.drop(2).collectEntries { it.split('=', 2) as List }.subMap(component.dataFields)
		IActionProvider provider = { CustomProfile profile ->
			File file = new File(RunConfiguration.projectDir, "settings/run/${profile.name}.json")
			file.parentFile.mkdirs()
			file.text = JsonOutput.toJson([(profile.driverType): profile.desiredCapabilities])
			println "INFO  custom profile ${profile.name} saved"
		} as IActionProvider
		Class.forName(component.handler).newInstance().handle(provider, fields, {} as IContext)
	}
}
