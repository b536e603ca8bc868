/* Stand-in for the host, Katalon Studio: what a suite listener is told of the running suite. */
package com.kms.katalon.core.context

class TestSuiteContext {
	String testSuiteId
}
