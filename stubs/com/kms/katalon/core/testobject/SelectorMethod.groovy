/* Stand-in for the host, Katalon Studio: the ways a test object locates its web element. */
package com.kms.katalon.core.testobject

enum SelectorMethod {
	BASIC, XPATH, CSS
}
