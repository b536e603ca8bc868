/* Stand-in for the host, Katalon Studio: what a settings-page event handler may ask of the host. */
package com.kms.katalon.core.keyword

interface IActionProvider {
	void saveCustomProfile(CustomProfile profile)
}
