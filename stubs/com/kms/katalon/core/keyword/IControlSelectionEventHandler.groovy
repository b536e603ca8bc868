/* Stand-in for the host, Katalon Studio: handles the press of a settings-page button, given the page's fields. */
package com.kms.katalon.core.keyword

interface IControlSelectionEventHandler {
	void handle(IActionProvider actionProvider, Map<String, Object> dataFields, IContext context)
}
