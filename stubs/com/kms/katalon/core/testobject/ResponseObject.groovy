/* Stand-in for the host, Katalon Studio: the answer to a web service request. */
package com.kms.katalon.core.testobject

class ResponseObject {
	int statusCode
	String responseText
}
