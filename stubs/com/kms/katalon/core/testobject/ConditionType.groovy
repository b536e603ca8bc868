/* Stand-in for the host, Katalon Studio: how a test object property matches. */
package com.kms.katalon.core.testobject

enum ConditionType {
	EQUALS
}
