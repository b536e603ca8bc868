/* Stand-in for the host, Katalon Studio: a web element's locators, by selector method. */
package com.kms.katalon.core.testobject

class TestObject {
	Map<SelectorMethod, String> selectorCollection = [:]
}
