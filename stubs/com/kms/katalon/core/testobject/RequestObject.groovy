/* Stand-in for the host, Katalon Studio: a web service request that WSBuiltInKeywords.sendRequest sends. */
package com.kms.katalon.core.testobject

class RequestObject {
	String restRequestMethod
	String restUrl
	List<TestObjectProperty> httpHeaderProperties = []
	String httpBody
}
