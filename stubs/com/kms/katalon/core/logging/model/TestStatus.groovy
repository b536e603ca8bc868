/* Stand-in for the host, Katalon Studio: the status of a suite, test case or step in the log. */
package com.kms.katalon.core.logging.model

class TestStatus {
	enum TestStatusValue { PASSED, FAILED, ERROR, INCOMPLETE, SKIPPED, NOT_RUN }

	TestStatusValue statusValue = TestStatusValue.PASSED
}
