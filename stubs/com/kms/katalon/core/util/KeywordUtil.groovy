/* Stand-in for the host, Katalon Studio: logs, and marks the running test case and step failed. */
package com.kms.katalon.core.util

import com.kms.katalon.core.exception.StepFailedException

import standin.KatalonRunner

class KeywordUtil {
	static void logInfo(String message) {
		println "INFO  ${message}"
	}

	static void markError(String message) {
		println "ERROR ${message}"
		KatalonRunner.failStep(message)
	}

	static void markErrorAndStop(String message) {
		println "ERROR ${message}"
		throw new StepFailedException(message)
	}
}
