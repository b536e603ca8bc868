/* Stand-in for the host, Katalon Studio: stops the running test case as failed. */
package com.kms.katalon.core.exception

class StepFailedException extends RuntimeException {
	StepFailedException(String message) {
		super(message)
	}
}
