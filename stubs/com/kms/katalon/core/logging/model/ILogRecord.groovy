/* Stand-in for the host, Katalon Studio: one record of the execution log, with its child records. */
package com.kms.katalon.core.logging.model

trait ILogRecord {
	String id
	String name
	String description
	String message
	long startTime
	long endTime
	TestStatus status = new TestStatus()
	List<ILogRecord> children = []

	ILogRecord[] getChildRecords() {
		return children as ILogRecord[]
	}
}
