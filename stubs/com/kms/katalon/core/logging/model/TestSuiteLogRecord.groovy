/* Stand-in for the host, Katalon Studio: the log record of a suite run, with the totals of its test cases. */
package com.kms.katalon.core.logging.model

import com.kms.katalon.core.logging.model.TestStatus.TestStatusValue

class TestSuiteLogRecord implements ILogRecord {
	String hostName
	String os
	String appVersion

	private int count(TestStatusValue value) {
		return children.count { it.status.statusValue == value }
	}

	int getTotalTestCases() { children.size() }
	int getTotalPassedTestCases() { count(TestStatusValue.PASSED) }
	int getTotalFailedTestCases() { count(TestStatusValue.FAILED) }
	int getTotalErrorTestCases() { count(TestStatusValue.ERROR) }
	int getTotalIncompleteTestCases() { count(TestStatusValue.INCOMPLETE) }
	int getTotalSkippedTestCases() { count(TestStatusValue.SKIPPED) }
}
