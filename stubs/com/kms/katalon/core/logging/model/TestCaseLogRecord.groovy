/* Stand-in for the host, Katalon Studio: the log record of one test case, its id being the test case path. */
package com.kms.katalon.core.logging.model

class TestCaseLogRecord implements ILogRecord {
}
