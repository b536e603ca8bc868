/*
 * Reads Xray and Jira credentials from the plugin's bundle settings, can encrypt them with a
 * master password, and writes them into an external properties file. It then checks that both
 * services accept them. sync drives everything: it loads the settings, encrypts through encrypt,
 * looks up the Jira project id with getProjectIDJIRA and stores the file. It then decrypts its
 * local copies and calls testConnexionXRAY and testConnexionJIRA. encrypt and decrypt rebuild the
 * same key on every call from GlobalVariable.xrayMasterPass with a fixed salt, iteration count and
 * key length, so those inputs must match for a stored value to be read back.
 */
package com.jalvelor

import com.kms.katalon.core.configuration.RunConfiguration
import com.kms.katalon.core.setting.BundleSettingStore
import com.kms.katalon.core.testobject.ConditionType
import com.kms.katalon.core.testobject.ResponseObject
import com.kms.katalon.core.testobject.RestRequestObjectBuilder
import com.kms.katalon.core.testobject.TestObjectProperty
import com.kms.katalon.core.util.KeywordUtil
import com.kms.katalon.core.webservice.keyword.WSBuiltInKeywords as WS
import com.kms.katalon.core.webui.keyword.WebUiBuiltInKeywords

import groovy.json.JsonSlurper

import internal.GlobalVariable

import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds only static helpers, with sync as the one non-private entry point.
 */
public class Xray extends WebUiBuiltInKeywords {

	/**
	 * Derives key bytes with PBKDF2 over HMAC-SHA512, then rewraps them as an "AES" key so the AES
	 * cipher accepts them. keyLength is in bits, so 128 gives a 16-byte key, and equal inputs
	 * always give the same key.
	 */
	private static def createSecretKey(char[] password, byte[] salt, int iterationCount, int keyLength)
	throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
		PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterationCount, keyLength)
		SecretKey keyTmp = keyFactory.generateSecret(keySpec)
		return new SecretKeySpec(keyTmp.getEncoded(), "AES")
	}

	private static def base64Encode(byte... bytes) {
		return Base64.getEncoder().encodeToString(bytes)
	}

	private static def base64Decode(String property) throws IOException {
		return Base64.getDecoder().decode(property)
	}

	/**
	 * Throws when no master password is set, so that nothing is stored in place of the value.
	 */
	private static def encrypt(String property)
	throws GeneralSecurityException, UnsupportedEncodingException {
		if(GlobalVariable.xrayMasterPass) {
			SecretKeySpec key = createSecretKey((GlobalVariable.xrayMasterPass).toCharArray(),
					(new String("1047854774").getBytes()), 40000, 128)
			Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
			// No IV is passed, so the provider picks one; the same plaintext encrypts differently
			// on each call, and the IV must be kept to decrypt.
			pbeCipher.init(Cipher.ENCRYPT_MODE, key)
			AlgorithmParameters parameters = pbeCipher.getParameters()
			IvParameterSpec ivParameterSpec = parameters.getParameterSpec(IvParameterSpec.class)
			byte[] cryptoText = pbeCipher.doFinal(property.getBytes("UTF-8"))
			byte[] iv = ivParameterSpec.getIV()
			// Produces "ivBase64:cipherBase64", for example a 24-character IV part for a 16-byte
			// IV. Base64 never contains a colon, so decrypt can split on it.
			return base64Encode(iv) + ":" + base64Encode(cryptoText)
		}
		throw new GeneralSecurityException('No master password (xrayMasterPass) is set')
	}

	/**
	 * Expects the exact format written by encrypt. A null master password fails at toCharArray,
	 * and input without a colon fails at index 1.
	 */
	private static def decrypt(String string)
	throws GeneralSecurityException, IOException {
		SecretKeySpec key = createSecretKey((GlobalVariable.xrayMasterPass).toCharArray(),
				(new String("1047854774").getBytes()), 40000, 128)
		String iv = string.split(":")[0]
		String property = string.split(":")[1]
		Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
		// Uses the IV taken from the string's first part, because CBC decryption needs the IV that
		// encryption used.
		pbeCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(base64Decode(iv)))
		return new String(pbeCipher.doFinal(base64Decode(property)), "UTF-8")
	}

	/**
	 * Posts the client id and secret to the Xray authenticate endpoint and returns the outcome of
	 * the 200 status check. The values are interpolated into the JSON text as they are.
	 */
	private static def testConnexionXRAY(clientID,clientSecret) {

		String baseURL=new BundleSettingStore(RunConfiguration.getProjectDir(), "com.jalvelor.Xray", true).getString('xrayURL','https://xray.cloud.xpand-it.com/api/v2')
		String authURL=baseURL+'/authenticate'

		String requestMethod = 'POST'

		TestObjectProperty header1 = new TestObjectProperty('Content-Type', ConditionType.EQUALS,'application/json')
		ArrayList defaultHeaders = Arrays.asList(header1)

		String body=/{
    "client_id": "${clientID}",
    "client_secret": "${clientSecret}"
				}/
		def builder = new RestRequestObjectBuilder()

		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(authURL).withHttpHeaders(defaultHeaders).withTextBodyContent(body).build()

		ResponseObject response = WS.sendRequest(requestObject)

		// Only 401, 404 and 200 get a message here; any other status is reported only by the
		// verification below.
		if(response.getStatusCode()==401) {
			KeywordUtil.markError('[Xray Integration Info] The clientID or ClientSecret is incorrect.')
		}else if(response.getStatusCode()==404){
			KeywordUtil.markError('[Xray Integration Info] XRAY services are not responding.')
		}else if(response.getStatusCode()==200){
			KeywordUtil.logInfo('[Xray Integration Info] XRAY is properly configured !')
		}
		return WS.verifyResponseStatusCode(response, 200)
	}

	/**
	 * Fetches the Jira project by its key and returns the "id" field of the JSON reply, which sync
	 * stores in the properties file.
	 */
	private static def getProjectIDJIRA(String jiraURL,String jiraUsername,String jiraToken,String jiraAcronyme) {
		def slurper = new JsonSlurper()

		if(jiraURL.endsWith('/'))
		{
			jiraURL=jiraURL.substring(0, jiraURL.length() - 1)
		}

		// Builds the Basic credential from username and token for the Authorization header.
		String encodedToken = com.kms.katalon.core.util.internal.Base64.basicEncode(jiraUsername, jiraToken)

		String requestMethod = 'GET'

		String URL = jiraURL+"/rest/api/3/project/${jiraAcronyme}"

		TestObjectProperty header1 = new TestObjectProperty('Content-Type', ConditionType.EQUALS,'application/json')
		TestObjectProperty header3 = new TestObjectProperty('Accept', ConditionType.EQUALS,'application/json')
		TestObjectProperty header2 = new TestObjectProperty('Authorization', ConditionType.EQUALS,"Basic ${encodedToken}")

		ArrayList defaultHeaders = Arrays.asList(header1, header2,header3)

		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(URL).withHttpHeaders(defaultHeaders).build()

		ResponseObject response = WS.sendRequest(requestObject)

		if(response.getStatusCode()==401) {
			KeywordUtil.markError('[Xray Integration Info] JIRA : The username or Token is incorrect.')
		}else if(response.getStatusCode()==500){
			KeywordUtil.markError('[Xray Integration Info] JIRA services are not responding.')
		}else if(response.getStatusCode()==400 || response.getStatusCode()==404){
			KeywordUtil.markError('[Xray Integration Info] Internal error.'+" ${response.getResponseText()}")
		}else if(response.getStatusCode()==200){
			KeywordUtil.logInfo('[Xray Integration Info] JIRA is properly configured !')
		}

		// The body is parsed before the status is verified, so a reply that is not JSON throws
		// here rather than at the check.
		Map parsedJson = slurper.parseText(response.getResponseText())

		WS.verifyResponseStatusCode(response, 200)

		return parsedJson.id
	}


	/**
	 * Uses the same headers and URL handling as getProjectIDJIRA, but calls the dashboard endpoint
	 * only to test the credentials.
	 */
	private static def testConnexionJIRA(String jiraURL,String jiraUsername,String jiraToken) {
		if(jiraURL.endsWith('/'))
		{
			jiraURL=jiraURL.substring(0, jiraURL.length() - 1)
		}

		String encodedToken = com.kms.katalon.core.util.internal.Base64.basicEncode(jiraUsername, jiraToken)

		String requestMethod = 'GET'

		String URL = jiraURL+"/rest/api/3/dashboard"

		TestObjectProperty header1 = new TestObjectProperty('Content-Type', ConditionType.EQUALS,'application/json')
		TestObjectProperty header3 = new TestObjectProperty('Accept', ConditionType.EQUALS,'application/json')
		TestObjectProperty header2 = new TestObjectProperty('Authorization', ConditionType.EQUALS,"Basic ${encodedToken}")

		ArrayList defaultHeaders = Arrays.asList(header1, header2,header3)

		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(URL).withHttpHeaders(defaultHeaders).build()

		ResponseObject response = WS.sendRequest(requestObject)

		if(response.getStatusCode()==401) {
			KeywordUtil.markError('[Xray Integration Info] JIRA : The username or Token is incorrect.')
		}else if(response.getStatusCode()==500){
			KeywordUtil.markError('[Xray Integration Info] JIRA services are not responding.')
		}else if(response.getStatusCode()==400){
			KeywordUtil.markError('[Xray Integration Info] Internal error.')
		}else if(response.getStatusCode()==200){
			KeywordUtil.logInfo('[Xray Integration Info] JIRA is properly configured !')
		}

		return WS.verifyResponseStatusCode(response, 200)
	}

	/**
	 * Persists the settings and then tests both connections; a failure while saving stops the sync.
	 */
	static void sync() {
		String clientID = null
		String clientSecret = null
		String jiraURL = null
		String jiraUsername = null
		String jiraToken = null
		String jiraAcronyme = null

		// Reads settings stored under the plugin's id inside the current project directory.
		BundleSettingStore bundleSetting = new BundleSettingStore(RunConfiguration.getProjectDir(), "com.jalvelor.Xray", true)
		boolean encryptdataJIRA=false
		boolean encryptdataXRAY=false
		boolean activateJIRA=false
		try
		{
			Properties properties = new Properties()
			String propertiesFilePath = "settings/external/com.jalvelor.Xray.properties"
			// This relative path is resolved against the process working directory, not the
			// project directory.
			FileInputStream fis = new FileInputStream(propertiesFilePath)
			properties.load(fis)
			fis.close()

			clientID=bundleSetting.getString('clientid','')
			clientSecret=bundleSetting.getString('clientsecret','')

			jiraURL=bundleSetting.getString('jiraURL','')
			jiraUsername=bundleSetting.getString('jiraUsername','')
			jiraToken=bundleSetting.getString('jiraToken','')

			jiraAcronyme=bundleSetting.getString('project_key','')

			// Each flag defaults to true when the setting is absent.
			encryptdataXRAY=bundleSetting.getBoolean('encryptdataXRAY',true)
			encryptdataJIRA=bundleSetting.getBoolean('encryptdataJIRA',true)
			activateJIRA=bundleSetting.getBoolean('activateJIRA',true)

			//XRAY
			if(encryptdataXRAY==true)
			{
				clientID=encrypt(clientID)
				clientSecret=encrypt(clientSecret)

				// Each value is stored wrapped in literal double quotes.
				properties.setProperty("clientid", '"'+"${clientID}"+'"')
				properties.setProperty("clientsecret", '"'+"${clientSecret}"+'"')
			}

			//JIRA
			if(activateJIRA==true)
			{
				// The project id is fetched with the plaintext Jira values, before encryption
				// below overwrites those variables.
				properties.setProperty("projectIDJIRA", '"'+"${getProjectIDJIRA(jiraURL,jiraUsername,jiraToken,jiraAcronyme)}"+'"')

				if(encryptdataJIRA==true)
				{
					jiraURL=encrypt(jiraURL)
					jiraUsername=encrypt(jiraUsername)
					jiraToken=encrypt(jiraToken)

					properties.setProperty("jiraURL", '"'+"${jiraURL}"+'"')
					properties.setProperty("jiraUsername", '"'+"${jiraUsername}"+'"')
					properties.setProperty("jiraToken", '"'+"${jiraToken}"+'"')
				}
			}

			// The file is rewritten only if every step above succeeded, since any exception jumps
			// to the catch and skips this store.
			FileOutputStream fos = new FileOutputStream(propertiesFilePath)
			properties.store(fos, null)
			fos.close()
		}catch( Exception e){
			KeywordUtil.markErrorAndStop('[Xray Integration Info] Error while saving data : '+e.toString())
		}

		// Values were stored encrypted; decrypt them again before connecting
		if (encryptdataXRAY==true) {
			// Reached only when saving succeeded, so encrypt produced "iv:cipher" text.
			clientID=decrypt(clientID)
			clientSecret=decrypt(clientSecret)
		}
		if (activateJIRA==true && encryptdataJIRA==true) {
			jiraURL=decrypt(jiraURL)
			jiraUsername=decrypt(jiraUsername)
			jiraToken=decrypt(jiraToken)
		}
		//Xray Connexion
		testConnexionXRAY(clientID,clientSecret)
		if(activateJIRA==true) {
			// An empty or null value only marks an error, and the connection test still runs with
			// it.
			if(jiraURL=='' || jiraUsername=='' || jiraToken=='' || jiraURL==null || jiraUsername==null || jiraToken==null) {
				KeywordUtil.markError('[Xray Integration Info] JIRA URL or JIRA Username or JIRA Token is empty !')
			}
			testConnexionJIRA(jiraURL, jiraUsername, jiraToken)
		}
	}
}
