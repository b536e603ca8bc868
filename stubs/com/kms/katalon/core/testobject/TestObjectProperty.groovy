/* Stand-in for the host, Katalon Studio: a named value of a test object, here an HTTP header of a request. */
package com.kms.katalon.core.testobject

class TestObjectProperty {
	String name
	ConditionType condition
	String value

	TestObjectProperty(String name, ConditionType condition, String value) {
		this.name = name
		this.condition = condition
		this.value = value
	}
}
