/* Stand-in for the host, Katalon Studio: builds a REST RequestObject. */
package com.kms.katalon.core.testobject

class RestRequestObjectBuilder {
	private RequestObject request = new RequestObject()

	RestRequestObjectBuilder withRestRequestMethod(String method) {
		request.restRequestMethod = method
		return this
	}

	RestRequestObjectBuilder withRestUrl(String url) {
		request.restUrl = url
		return this
	}

	RestRequestObjectBuilder withHttpHeaders(List<TestObjectProperty> headers) {
		request.httpHeaderProperties = headers
		return this
	}

	RestRequestObjectBuilder withTextBodyContent(String body) {
		request.httpBody = body
		return this
	}

	RequestObject build() {
		return request
	}
}
