/* Stand-in for the host, Katalon Studio: the kinds of mobile driver. */
package com.kms.katalon.core.mobile.driver

enum MobileDriverType {
	IOS_DRIVER, ANDROID_DRIVER
}
