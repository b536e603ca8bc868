/* Stand-in for the host, Katalon Studio: reads back the suite log that standin.KatalonRunner writes into the report folder. */
package com.kms.katalon.core.logging

import com.kms.katalon.core.logging.model.ILogRecord
import com.kms.katalon.core.logging.model.TestCaseLogRecord
import com.kms.katalon.core.logging.model.TestStatus
import com.kms.katalon.core.logging.model.TestStatus.TestStatusValue
import com.kms.katalon.core.logging.model.TestStepLogRecord
import com.kms.katalon.core.logging.model.TestSuiteLogRecord

import org.eclipse.core.runtime.IProgressMonitor

class TestSuiteXMLLogParser {
	static final String LOG_NAME = 'execution0.log'

	TestSuiteLogRecord readTestSuiteLogFromXMLFiles(String logFolder, IProgressMonitor monitor) {
		def suite = new XmlSlurper().parse(new File(logFolder, LOG_NAME))
		TestSuiteLogRecord record = fill(new TestSuiteLogRecord(hostName: suite.@hostName, os: suite.@os, appVersion: suite.@appVersion), suite)
		suite.testCase.each { testCase ->
			TestCaseLogRecord caseRecord = fill(new TestCaseLogRecord(), testCase)
			testCase.testStep.each { caseRecord.children << fill(new TestStepLogRecord(), it) }
			record.children << caseRecord
		}
		return record
	}

	private static ILogRecord fill(ILogRecord record, def node) {
		['id', 'name', 'description', 'message'].each { record[it] = node['@' + it].text() }
		record.startTime = node.@startTime.toLong()
		record.endTime = node.@endTime.toLong()
		record.status = new TestStatus(statusValue: TestStatusValue.valueOf(node.@status.text()))
		return record
	}
}
