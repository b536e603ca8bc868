/* Stand-in for the host, Katalon Studio: the web service keywords, sending real HTTP requests. */
package com.kms.katalon.core.webservice.keyword

import com.kms.katalon.core.exception.StepFailedException
import com.kms.katalon.core.testobject.RequestObject
import com.kms.katalon.core.testobject.ResponseObject
import com.kms.katalon.core.util.KeywordUtil

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class WSBuiltInKeywords {
	private static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

	static ResponseObject sendRequest(RequestObject request) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.restUrl))
		request.httpHeaderProperties.each { builder.header(it.name, it.value) }
		// A GET may carry a body too, as the GraphQL queries do
		builder.method(request.restRequestMethod, request.httpBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(request.httpBody))
		HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
		return new ResponseObject(statusCode: response.statusCode(), responseText: response.body())
	}

	static boolean verifyResponseStatusCode(ResponseObject response, int expectedStatusCode) {
		if (response.statusCode != expectedStatusCode) {
			throw new StepFailedException("Expected status code ${expectedStatusCode} but found ${response.statusCode}")
		}
		KeywordUtil.logInfo("Status code is ${expectedStatusCode}")
		return true
	}

	static void delay(Number seconds) {
		Thread.sleep((long) (seconds * 1000))
	}
}
