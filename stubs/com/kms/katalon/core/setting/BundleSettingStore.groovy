/*
 * Stand-in for the host, Katalon Studio: a plug-in's settings page values, kept in
 * <projectDir>/settings/external/<bundleId>.properties with each value as JSON text ("abc", true).
 */
package com.kms.katalon.core.setting

import groovy.json.JsonSlurper

class BundleSettingStore {
	private File file

	BundleSettingStore(String projectDir, String bundleId, boolean external) {
		file = new File(projectDir, "settings/external/${bundleId}.properties")
	}

	private Object read(String key, Object defaultValue) {
		Properties properties = new Properties()
		if (file.exists()) {
			file.withInputStream { properties.load(it) }
		}
		String text = properties.getProperty(key)
		return text == null ? defaultValue : new JsonSlurper().parseText(text)
	}

	String getString(String key, String defaultValue) {
		return read(key, defaultValue)?.toString()
	}

	boolean getBoolean(String key, boolean defaultValue) {
		return Boolean.valueOf(read(key, defaultValue).toString())
	}
}
