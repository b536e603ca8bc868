/* Stand-in for the host, Katalon Studio: the settings of the running execution, set by standin.KatalonRunner. */
package com.kms.katalon.core.configuration

class RunConfiguration {
	static String projectDir
	static String reportFolder
	static Map<String, Object> properties = [:]
	static Map<String, Map> driverPreferencesProperties = [:]

	static Object getProperty(String name) {
		return properties[name]
	}
}
