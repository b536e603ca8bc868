/* Stand-in for the host, Katalon Studio: a custom run configuration: a driver type and its desired capabilities. */
package com.kms.katalon.core.keyword

class CustomProfile {
	String name
	String driverType
	Map desiredCapabilities
}
