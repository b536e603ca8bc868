/* Stand-in for the host, Katalon Studio: the log record of one step, a top-level statement of a test case script. */
package com.kms.katalon.core.logging.model

class TestStepLogRecord implements ILogRecord {
}
