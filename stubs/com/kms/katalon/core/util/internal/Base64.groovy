/* Stand-in for the host, Katalon Studio: the value of an HTTP Basic authorization. */
package com.kms.katalon.core.util.internal

class Base64 {
	static String basicEncode(String username, String password) {
		return java.util.Base64.getEncoder().encodeToString("${username}:${password}".getBytes('UTF-8'))
	}
}
