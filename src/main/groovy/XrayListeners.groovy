/*
 * Mirrors Katalon suites whose id contains "test suites/xray" into an Xray Test Execution, keeping
 * a JSON mapping file per suite as shared state between runs. Before a suite runs it fetches an
 * Xray bearer token, then either creates the mapping file by importing the suite's run-enabled
 * test cases and a new Test Execution, or reconciles an existing file against the suite: renames
 * go to Jira, moved tests change Xray folders, new tests are imported or restored, and dropped
 * tests are detached and archived. After the suite it parses the XML logs and builds the per-test
 * results that update the Test Execution, in one pass with an HTML report that is written when
 * enabled; the report may then be attached to the Jira issue. Settings come from a plugin bundle
 * store read into static fields at class load. Many methods re-read and rewrite the mapping file,
 * so the order of these writes matters.
 */
import com.kms.katalon.core.annotation.AfterTestSuite
import com.kms.katalon.core.annotation.BeforeTestSuite
import com.kms.katalon.core.configuration.RunConfiguration
import com.kms.katalon.core.context.TestSuiteContext
import com.kms.katalon.core.logging.TestSuiteXMLLogParser
import com.kms.katalon.core.logging.model.ILogRecord
import com.kms.katalon.core.logging.model.TestCaseLogRecord
import com.kms.katalon.core.logging.model.TestStatus.TestStatusValue
import com.kms.katalon.core.logging.model.TestStepLogRecord
import com.kms.katalon.core.logging.model.TestSuiteLogRecord
import com.kms.katalon.core.setting.BundleSettingStore
import com.kms.katalon.core.testobject.ConditionType
import com.kms.katalon.core.testobject.RequestObject
import com.kms.katalon.core.testobject.ResponseObject
import com.kms.katalon.core.testobject.RestRequestObjectBuilder
import com.kms.katalon.core.testobject.TestObjectProperty
import com.kms.katalon.core.util.KeywordUtil
import com.kms.katalon.core.util.internal.DateUtil
import com.kms.katalon.core.webservice.keyword.WSBuiltInKeywords as WS

import groovy.json.JsonBuilder
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import internal.GlobalVariable

import java.nio.file.Path
import java.nio.file.Paths
import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.eclipse.core.runtime.NullProgressMonitor

/**
 * Katalon invokes the annotated before/after methods as suite listeners; the instance methods
 * share no instance state, only the static settings below and the mapping file on disk.
 */
public class XrayListeners {

	//GLOBAL VARIABLE SETUP
	private static String PROJECT_PATH = RunConfiguration.getProjectDir()
	/**
	 * The bundle store is read once, when the class loads, to fill the static fields;
	 * get_secure_datas reads its own keys from the same store again on every call.
	 */
	private static BundleSettingStore bundleSetting = new BundleSettingStore(RunConfiguration.getProjectDir(), "com.jalvelor.Xray", true)
	/**
	 * A missing key yields an empty string. The values feed the import body (project key, test
	 * type), Xray folder paths, the Test Execution description and the report's stylesheet theme.
	 */
	private static String project_key = bundleSetting.getString("project_key", "")
	private static String xray_folder =  bundleSetting.getString("folder", "")
	private static String test_type =  bundleSetting.getString("testtype", "")
	private static String sentenceTS = bundleSetting.getString("sentencets", "")
	private static String themename = bundleSetting.getString("themename", "")
	
	//JIRA
	private static String projectIDJIRA = bundleSetting.getString("projectIDJIRA", "")
	/**
	 * Converted to an int at class load, or left empty when unset; buildHTMLReport compares the
	 * failed test-case count against it to pick the status image.
	 */
	private static tolerencedefects = bundleSetting.getString("tolerencedefects", "").with { it.isEmpty() ? it : it as int }
	/**
	 * All four flags default to true when unset. activateJIRA gates the whole attachment step,
	 * beautifulReport the HTML report, importHTML the upload, and savehistory=false deletes older
	 * attachments first.
	 */
	private static boolean activateJIRA = bundleSetting.getBoolean("activateJIRA", true)
	private static boolean savehistory = bundleSetting.getBoolean("savehistory", true)
	private static boolean importHTML =  bundleSetting.getBoolean("importHTML", true)
	private static boolean beautifulReport = bundleSetting.getBoolean("beautifulReport", true)
	private static String baseURLGraphQL = bundleSetting.getString("xrayURL", "https://xray.cloud.xpand-it.com/api/v2") + "/graphql"
	/**
	 * REST calls (authenticate, bulk test import, execution import) append their paths to this
	 * base, read from the xrayURL setting; the GraphQL methods post to graphQLURL instead.
	 */
	private static String baseURL = bundleSetting.getString("xrayURL", "https://xray.cloud.xpand-it.com/api/v2")
	
	/**
	 * Captured at class load; the after-suite handler asks RunConfiguration for the report folder
	 * again rather than reading this field.
	 */
	private static Path REPORT_PATH = Paths.get(RunConfiguration.getReportFolder())
	
	/**
	 * A single slurper is shared by all methods. The maps and lists it returns are mutated in
	 * place and re-serialized with JsonBuilder to rewrite the mapping file.
	 */
	private static slurper = new JsonSlurper()
	private static OkHttpClient okHTTP = new OkHttpClient()
	private static String graphQLURL = baseURL + "/graphql"
	
	
	/**
	 * These flags only decide whether the before-suite handler logs that encrypted data is being
	 * loaded; decryption itself is driven by the same keys re-read in get_secure_datas.
	 */
	private static boolean encryptDataXRAY = bundleSetting.getBoolean("encryptdataXRAY", true)
	private static boolean encryptDataJIRA = bundleSetting.getBoolean("encryptdataJIRA", true)
	
	/**
	 * Derives an AES key with PBKDF2 (HMAC-SHA512) from the password and salt over iterationCount
	 * rounds, producing keyLength bits; the derived bytes are re-wrapped as an "AES" key spec so
	 * Cipher accepts them. With the 128 used by decrypt this is a 16-byte AES-128 key.
	 */
	private static def createSecretKey(char[] password, byte[] salt, int iterationCount, int keyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
		PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterationCount, keyLength)
		SecretKey keyTmp = keyFactory.generateSecret(keySpec)
		return new SecretKeySpec(keyTmp.getEncoded(), "AES")
	}
	
	/**
	 * Varargs lets a plain byte[] be passed; output uses the standard Base64 alphabet with
	 * padding.
	 */
	private static def base64Encode(byte... bytes) {
		return Base64.getEncoder().encodeToString(bytes)
	}

	/**
	 * Uses the standard Base64 decoder, which throws IllegalArgumentException for text outside
	 * that alphabet.
	 */
	private static def base64Decode(String property) throws IOException {
		return Base64.getDecoder().decode(property)
	}
	
	
	/**
	 * Returns a two-element list for destructuring: for "xray" [clientID, clientSecret], for
	 * "jira" [Jira base URL, Basic-auth token]. Any other type matches neither branch and the
	 * method returns null.
	 */
	private static def get_secure_datas(String type) {
		if(type == "xray") {
			// Re-read on every call, so this local shadows the static field of the same name.
			boolean encryptDataXRAY = bundleSetting.getBoolean("encryptdataXRAY", true)
			String clientID = bundleSetting.getString("clientid", "")
			String clientSecret = bundleSetting.getString("clientsecret", "")	
			// When the flag is on, both stored values must have the iv:ciphertext form that
			// decrypt splits.
			if(encryptDataXRAY) {
				clientID = decrypt(clientID)
				clientSecret = decrypt(clientSecret)
			}
			
			return [clientID, clientSecret]
		} else if(type == "jira") {
			boolean encryptDataJIRA = bundleSetting.getBoolean("encryptdataJIRA", true)
			String jiraURL  = bundleSetting.getString("jiraURL", "")
			String jiraUsername = bundleSetting.getString("jiraUsername", "")
			String jiraToken = bundleSetting.getString("jiraToken", "")
			// The Basic token is Base64 of "username:token"; it is computed from the raw settings
			// here and recomputed after decryption so the header carries the decrypted
			// credentials.
			String encodedToken = com.kms.katalon.core.util.internal.Base64.basicEncode(jiraUsername, jiraToken)
			if(encryptDataJIRA) {
				jiraURL = decrypt(jiraURL)
				jiraUsername = decrypt(jiraUsername)
				jiraToken = decrypt(jiraToken)
				encodedToken = com.kms.katalon.core.util.internal.Base64.basicEncode(jiraUsername, jiraToken)
			}
			// Drops one trailing slash of the plain URL so later concatenation with
			// "/rest/api/3/..." produces a single separator.
			if(jiraURL.endsWith("/")) {jiraURL = jiraURL.substring(0, jiraURL.length() - 1)}
			
			return [jiraURL, encodedToken]
		}
	}
	
	// Encrypted values are stored as base64(iv):base64(ciphertext)
	private static def decrypt(String string) throws GeneralSecurityException, IOException {
		// The key is re-derived on each call from the global master password, the bytes of a fixed
		// salt string, 40000 PBKDF2 rounds and 128 bits, so GlobalVariable.xrayMasterPass must be
		// set before any encrypted value is read.
		SecretKeySpec key = createSecretKey(GlobalVariable.xrayMasterPass.toCharArray(), new String("1047854774").getBytes(),40000, 128)
		// Base64 text never contains ":", so splitting on it cleanly separates the IV part from
		// the ciphertext part; input without a colon makes index [1] throw.
		String iv = string.split(":")[0]
		String property = string.split(":")[1]
		// AES in CBC mode needs the 16-byte IV stored beside the ciphertext; PKCS5 padding is
		// stripped by doFinal and the plaintext bytes are read as UTF-8.
		Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
		pbeCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(base64Decode(iv)))
		return new String(pbeCipher.doFinal(base64Decode(property)), "UTF-8")	
	}

	
	/**
	 * Maps a suite id such as "Test Suites/Xray/Smoke" to the file "<project>/Test
	 * Suites/Xray/Smoke.ts" and returns the text of its testSuiteGuid element, or an empty string
	 * when the element is absent.
	 */
	def getTSGuid(String testSuitePath) {
		String tsFileName = PROJECT_PATH + "/${testSuitePath}.ts"
		String xmlText = new File(tsFileName).getText()

		def parse = new XmlSlurper().parseText(xmlText)
		return parse.testSuiteGuid.toString()
	}
	
	/**
	 * Only logs: codes 400, 401, 404, 500 and 502 produce an info line with the response text, and
	 * any other code returns null without logging. Callers rely on the verifyResponseStatusCode
	 * call that follows to judge the response.
	 */
	def errorUtils(ResponseObject response) {
		if (response.statusCode == 400 || response.statusCode == 401) {
			return KeywordUtil.logInfo("[Xray Integration Info] XRAY services are not responding. " +
					"ERROR " + response.statusCode + " : " + response.getResponseText())
		}
		else if (response.statusCode == 404) { 
			return KeywordUtil.logInfo("[Xray Integration Info] XRAY services are not responding. " + "ERROR " + response.statusCode + " : " + response.getResponseText())
		}
		else if (response.statusCode == 500 || response.statusCode == 502) {
			return KeywordUtil.logInfo("[Xray Integration Info] XRAY services are not responding. " + response.statusCode + " : " + response.getResponseText())
		}
	}

	/**
	 * Exchanges the Xray client credentials for a bearer token at /authenticate. The response body
	 * is a JSON string literal, so removing the double quotes yields the bare token, e.g.
	 * "\"abc123\"" becomes abc123.
	 */
	def getToken() {
		String clientID = null
		String clientSecret = null
		String authURL = baseURL + "/authenticate"
		String requestMethod = "POST"
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS, "application/json")
		ArrayList defaultHeaders = Arrays.asList(header1)
		(clientID, clientSecret) = get_secure_datas("xray")
		// The body is a JSON object assembled by string interpolation of the (possibly decrypted)
		// credentials.
		String body = "{\"client_id\": \"${clientID}\",\"client_secret\": \"${clientSecret}\"}"
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(authURL).withHttpHeaders(defaultHeaders).withTextBodyContent(body).build()
		ResponseObject response = WS.sendRequest(requestObject)
		// Logging happens first so the server's error text is visible even when the status check
		// below stops the step.
		errorUtils(response)
		WS.verifyResponseStatusCode(response, 200)
		return response.getResponseText().replace("\"","")
	}

/**
 * Method adds an attachment file (the report) to the JIRA issue
 */
	def addAttachmentIssueJIRA(String issueKey, String reportFile) {
		// Uploads the report file as a multipart form to the Jira attachments endpoint of the
		// issue, using OkHttp directly rather than Katalon's request objects, with Basic
		// authentication from get_secure_datas.
		String jiraURL = null
		String encodedToken = null
		(jiraURL, encodedToken) = get_secure_datas("jira")
		String URL = jiraURL + "/rest/api/3/issue/${issueKey}/attachments"
		OkHttpClient client = new OkHttpClient()
		File file = new File(reportFile)
		
		// The form part named "file" carries the report file under its own file name with the
		// declared media type text/xml.
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file",
				file.getName(), RequestBody.create(MediaType.parse("text/xml"), file))
				.build()
		
		Request request = new Request.Builder()
				.url(URL)
				.post(requestBody)
				.addHeader("Content-Type", "multipart/form-data")
				.addHeader("X-Atlassian-Token", "nocheck")
				.addHeader("Authorization", "Basic " + encodedToken)
				.build()
		// The call is synchronous; a network failure throws from execute, which sits outside the
		// try below and therefore propagates to the caller.
		Response response = client.newCall(request).execute()
		
		// A non-2xx response is turned into an IOException and caught here, so a failed upload
		// only prints a stack trace and returns null instead of failing the suite.
		try {
			if (response.isSuccessful()) {
				return KeywordUtil.logInfo("[Xray Integration Info] The report has been correctly sent in the JIRA issue : ${issueKey}")
			}
			else {
				throw new IOException("Unexpected HTTP code " + response)
			}
		}
		catch (IOException e) {
			return e.printStackTrace()
		}
	}
	
	
/**
 * Method allows updating the issue (in JIRA) according to JIRA names. Description and summary.
 */
	def updateIssueJIRA(String issueKey, String newSummary, String newDescription) {
		
		// Sends a PUT that replaces the issue summary and sets the description as an Atlassian
		// Document Format document holding one paragraph of plain text; Jira signals success with
		// 204.
		String jiraURL = null
		String encodedToken = null
		(jiraURL, encodedToken) = get_secure_datas("jira")
		String URL = jiraURL + "/rest/api/3/issue/${issueKey}"
		String requestMethod = "PUT"
		// Summary and description are written as JSON strings, so quotes and line breaks are
		// escaped.
		def body = """{
			    "fields":{
			        "summary":${JsonOutput.toJson(newSummary)},
			                "description": {
			            "version": 1,
			            "type": "doc",
			            "content": [
			                {
			                    "type": "paragraph",
			                    "content": [
			                        {
			                            "type": "text",
			                            "text": ${JsonOutput.toJson(newDescription)}
			                        }]}]}}}"""
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header3 = new TestObjectProperty("Accept", ConditionType.EQUALS, "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Basic " + encodedToken)
		ArrayList defaultHeaders = Arrays.asList(header1, header2,header3)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(URL).withHttpHeaders(defaultHeaders).withTextBodyContent(body).build()
		ResponseObject request = WS.sendRequest(requestObject)
		// The verify keyword judges the status first; the explicit check below only adds a hint
		// about the ticket format when execution continues past a non-204 response.
		WS.verifyResponseStatusCode(request, 204)
		if(request.getStatusCode() != 204) {
			return KeywordUtil.logInfo("[Xray Integration Info] Unable to change ticket name/description. Please check its format. Issue : ${issueKey}")
		}
	}
	

	/**
	 * Reads "<project>/<tcPath>.tc" and returns its description, name or testCaseGuid text
	 * depending on type; any other type returns null.
	 */
	def getTCdetails(String tcPath , String type) {
		String tcFileName = PROJECT_PATH + "/${tcPath}.tc"
		String xmlText = new File(tcFileName).getText()

		def tcdetails =  new XmlSlurper().parseText(xmlText)
		if(type == "description") {return tcdetails.description.toString()}
		else if(type == "name") {return tcdetails.name.toString()}
		else if(type == "guid") {return tcdetails.testCaseGuid.toString()}
	}

	/**
	 * Reads the suite file and walks its testCaseLink entries, skipping those whose isRun is not
	 * "true". It returns two parallel lists of pretty JSON strings: full records for the mapping
	 * file and reduced records (testKey, times, comment, status) for an Xray execution import.
	 * Callers turn a list into a JSON array by toString, e.g. ["{..a..}", "{..b..}"].toString()
	 * gives "[{..a..}, {..b..}]".
	 */
	def getTClist(String testSuitePath, String action, String token) {
		String tsFileName = PROJECT_PATH + "/${testSuitePath}.ts"
		String xmlText = new File(tsFileName).getText()
		def testList =  new XmlSlurper().parseText(xmlText)
		def jsonWork = new JsonBuilder()
		def jsonSend = new JsonBuilder()
		List tclist = []
		List tclist_tmp = []
		String desc, name, guid,path, testKey,xrayID,link,status = null
		for(it in testList.testCaseLink) {
			if(it.isRun.toString() != "true") {
				continue
			}
			else {
				// Description and GUID come from the test case's own .tc file; the GUID is what
				// later runs use to recognise the same test after a rename or move.
				desc = getTCdetails(it.testCaseId.toString(), "description")
				guid = getTCdetails(it.testCaseId.toString(), "guid")
				// The name is the last path segment, e.g. "Test Cases/Login/Valid" gives "Valid"
				// and path stays "Test Cases/Login/Valid".
				name = it.testCaseId.toString().substring(it.testCaseId.toString().lastIndexOf("/") + 1)
				path = it.testCaseId.toString()
				// Only "creation" imports into Xray; for other actions testKey, xrayID and link
				// keep their initial null and are written as the text "null".
				if(action == "creation") {
					// The folder is the path minus "Test Cases" and minus "/<name>", so "Test
					// Cases/Login/Valid" becomes "/Login"; the folder is ensured before the import
					// so the import can target it as its repository folder.
					verifyFolderExist(path.replace("Test Cases","").replace("/${name}",""),token)
					(testKey, xrayID,link, status) = importTCkeyXrayID(name, desc, path.replace("Test Cases","").replace("/${name}",""), '', '',token)
				}
				// The builder is reused, and each call replaces its whole content, so the string
				// must be taken right after the call; start and finish are fixed placeholders and
				// status starts as "To Do".
				jsonWork.call([
					path: "${path}",
					name: "${name}",
					testKey: "${testKey}",
					xrayID: "${xrayID}",
					link: "${link}",
					testCaseGuid: "${guid}",
					description: "${desc}",
					start: "2014-08-30T11:47:35+01:00",
					finish: "2014-08-30T11:50:56+01:00",
					comment: "",
					status: "To Do"
				])
				tclist.add(jsonWork.toPrettyString())
				
				// The reduced record is what the Test Execution creation receives as its tests
				// array.
				jsonSend.call([
					testKey: "${testKey}",
					start: "2014-08-30T11:47:35+01:00",
					finish: "2014-08-30T11:50:56+01:00",
					comment: "",
					status: "To Do"
				])
				tclist_tmp.add(jsonSend.toPrettyString())
			}
		}
		return [tclist, tclist_tmp]
	}

	/**
	 * This feature allows setting up a DB, from scratch, in order to make the link between XRAY TE and Runtime TS.
	 * @param testSuiteName   String. The name of the TS
	 * @param testSuitePath   String.  The path of the TS
	 * @param testSuiteMapPath String. The path of the DB created.
	 */

	def dbCreation(String testSuiteName,String testSuitePath,String testSuiteMapPath, String token) {
		// First-run setup: imports every run-enabled test, creates the Test Execution with them in
		// "To Do", then writes the mapping file with suite path and name, execution id/key/link,
		// the tests array and an empty archives list.
		def testdata, tclist_tmp = null
		def json = new JsonBuilder()
		(testdata, tclist_tmp) = getTClist(testSuitePath,"creation",token)
		// getTSInfo returns [id, key, link], hence the order ID, key, link in the destructuring
		// below.
		String testExecutionKey,testExecutionID,testExecutionLink = null
		(testExecutionID,testExecutionKey, testExecutionLink) = getTSInfo(testSuiteName,"creation","",tclist_tmp,token)
		// tests is the record strings joined into JSON array text and parsed back, so they are
		// stored as nested objects rather than quoted strings.
		json.call([
			testsuitePath: "${testSuitePath}",
			testsuiteName: "${testSuiteName}",
			testExecutionKey: "${testExecutionKey}",
			testExecutionID: "${testExecutionID}",
			testExecutionLink: "${testExecutionLink}",
			startDate: "2014-08-30T11:47:35+01:00",
			finishDate: "2014-08-30T11:53:00+01:00",
			testEnvironnement: [],
			tests: slurper.parseText(testdata.toString()),
			archives: []
		])

		// Overwrites the empty file the before-suite handler created; the returned value of write
		// is null.
		return new File(testSuiteMapPath).write(json.toPrettyString())

	}
	
	/**
	 * Method imports a test case into Xray (or restores it from the archives of the DB) and returns its key and ID.
	 */
	def importTCkeyXrayID(String name,String desc, String folderPath, String testCaseGuid,String testSuiteMapPath, String token) {
		// Two paths: with a mapping file, an archived entry with the same testCaseGuid is restored
		// and [testKey, xrayID, link, status] of that entry is returned; otherwise a new test is
		// bulk-imported and the method returns [testKey, xrayID, link] once the job succeeds.
		String folder = xray_folder.toString()
		if (testSuiteMapPath != '') {
			def testsuite = []
			def localTestSuite = slurper.parse(new File(testSuiteMapPath))
			for (testArchive in localTestSuite.archives) {
				if (testArchive.testCaseGuid == testCaseGuid) { //MATCHING !!
					// The method returns right after removing the entry, so the loop never
					// advances over the modified list; the file is rewritten first so the restored
					// test leaves the archives on disk.
					localTestSuite.archives.remove(testArchive)
					new File(testSuiteMapPath).write(new JsonBuilder(localTestSuite).toPrettyString())
					return [testArchive.testKey, testArchive.xrayID, testArchive.link, testArchive.status]
				}
			}
		}
		// Folder normalisation: an empty or "null" setting becomes "/", and a trailing slash is
		// dropped, e.g. "Auto/" with folderPath "/Login" yields "Auto/Login" in the body.
		if(folder.toString() == "" || folder.toString() == "null") {folder = "/"} //NO FOLDER SPECIFIED
		else if (folder.toString().endsWith("/") && folder.toString().length()>=1) {folder = folder.substring(0, folder.length() - 1)}
		// The bulk endpoint answers with a jobId rather than the created issue; the job status is
		// polled through getTCInfo.
		String URL = baseURL + "/import/test/bulk"
		String requestMethod = "POST"
		def body = """[{
						"testtype": "${test_type}",
						"fields": {
						"summary": ${JsonOutput.toJson(name)},
						"project": { "key": "${project_key}" },
						"description": ${JsonOutput.toJson(desc)}
						},
						"xray_test_repository_folder": "${folder + folderPath}"
						}]"""
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(URL).withHttpHeaders(defaultHeaders).withTextBodyContent(body).build()
		ResponseObject request = WS.sendRequest(requestObject)
		errorUtils(request)
		WS.verifyResponseStatusCode(request, 200)
		Map response = slurper.parseText(request.getResponseText())
		String jobId = response.jobId
		String status, xrayID, testKey,link = null
		// The first status read happens at once; while the job reports "working" or "pending" it
		// is polled again every 5 seconds, with no cap on the number of polls.
		def tcInfo = getTCInfo(jobId,name,token)
		status = tcInfo[0]
		xrayID = tcInfo[1]
		testKey = tcInfo[2]
		link = tcInfo[3]
		// Wait while the import job is still running
		while(status == "working" || status == "pending") {
			WS.delay(5)
			(status, xrayID, testKey,link) = getTCInfo(jobId,name,token)
		}
		// Only a successful job returns a result; failed, unsuccessful and partially successful
		// jobs fall through and the method returns null.
		if(status == "successful") {
			return [testKey, xrayID,link]
		}
	}
	
	/**
	 * Method reads the status of a bulk import job and returns [status, id, key, link].
	 */
	def getTCInfo(String jobId,String testName,String token) {
		// Reads the bulk-import job status and returns [status, id, key, link]; the id, key and
		// link are filled only for "successful", and the other known states return empty strings
		// with a log line.
		String URL = baseURL + "/import/test/bulk/${jobId}/status"
		String requestMethod = "GET"
		String error=null
		String link = null
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(URL).withHttpHeaders(defaultHeaders).build()
		ResponseObject request = WS.sendRequest(requestObject)
		errorUtils(request)
		WS.verifyResponseStatusCode(request, 200)
		Map response = slurper.parseText(request.getResponseText())
		String status = response.status
		switch (status) {
			case "pending":
				KeywordUtil.logInfo("[Xray Integration Info] The test case ${testName} are waiting to be imported. We will wait 5sec...")
				return [status, "", "",""]

			case "working":
				KeywordUtil.logInfo("[Xray Integration Info] The test case ${testName} are being imported. The waiting time for this step depends on the number of test cases in your test suite.")
				return [status, "", "",""]

			case "failed":
				error = response.result.errors
				KeywordUtil.logInfo("[Xray Integration Info] Tests Case ${testName} import ERROR : ${error.toString()}.")
				KeywordUtil.logInfo("[Xray Integration Info] The import of the test case ${testName} into XRAY failed.  ERROR : ${error.toString()}.")
				return [status, "", "",""]

			case "successful":
				KeywordUtil.logInfo("[Xray Integration Info] The test case ${testName} have been imported into XRAY !")
				try {
					// The browse link is derived from the issue's self URL: cut at its last "/r"
					// (the start of "/rest/...") and append "/browse/<key>", e.g.
					// "<site>/rest/api/2/issue/10001" with key PROJ-7 becomes
					// "<site>/browse/PROJ-7".
					link = response.result.issues[0].self
					link = link.substring(0, link.lastIndexOf("/r"))
					link = link + "/browse/" + response.result.issues[0].key.toString()
				}catch(Exception ex) {
					// Any failure to build the link leaves "#" so the report's link icon points
					// nowhere instead of aborting.
					link = "#"
				}
				return [status, response.result.issues[0].id, response.result.issues[0].key,link]

			case "partially_successful":
				error = response.result.errors
				KeywordUtil.logInfo("[Xray Integration Info] Only a portion of the test case ${testName} could be imported... ERROR : ${error.toString()}.")
				return [status, "", "",""]

			case "unsuccessful":
				KeywordUtil.logInfo("[Xray Integration Info] ${testName} could not be imported....")
				return [status, "","", ""]
			default:
				// An unrecognised status returns the logging call's result instead of a
				// four-element list.
				return KeywordUtil.logInfo("[Xray Integration Info] There is a problem when importing test case ${testName} into XRAY...")
		}
	}

	/**
	 * Method creates the Test Execution in Xray, or updates it with the given results, and returns [id, key, link].
	 */
	def getTSInfo(String name,String action,String testSuiteKey,def tests, String token) {
		// Both actions post to the execution import endpoint. "update" sends the prebuilt JSON
		// from buildHTMLReport, which carries testExecutionKey so Xray updates that execution;
		// otherwise a new execution body is built here with fixed dates and the given tests list.
		String URL = baseURL + "/import/execution"
		String requestMethod = "POST"
		String link = null
		String body=null
		// For "update" the argument is the JSON text returned by buildHTMLReport, used as the body
		// unchanged.
		if(action == "update") {body = tests.toString()}
		else {
			body = """{
				${ sw -> if (action == "update") {sw << "\"testExecutionKey\": " + "${testSuiteKey}" + ","} }
				"info" : {
					"summary" : "${name}",
					"description" : "${sentenceTS}",
					"startDate" : "2014-08-30T11:47:35+01:00",
					"finishDate" : "2014-08-30T11:53:00+01:00",
					"testEnvironments": []
				},
				"tests" : ${tests}
			}"""
		}
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(URL).withHttpHeaders(defaultHeaders).withTextBodyContent(body).build()
		ResponseObject request = WS.sendRequest(requestObject)
		errorUtils(request)
		WS.verifyResponseStatusCode(request, 200)
		Map response = slurper.parseText(request.getResponseText())
		try {
			// Same link derivation as in getTCInfo, applied to the Test Execution issue.
			link = response.self
			link = link.substring(0, link.lastIndexOf("/r"))
			link = link + "/browse/" + response.key.toString()
		}catch(Exception ex) {
			link = "#"
		}
		// Returns [id, key, link]; dbCreation relies on this order when it stores testExecutionID
		// and testExecutionKey.
		return [response.id, response.key, link]
	}
	
/**
 * Method to get the tests of the remote Test Execution.
 */
	def getRemoteTE(String testSuiteID ,String token) {
		// Queries the Test Execution by issue id over GraphQL and returns its tests; the query
		// requests at most 100 tests.
		String requestMethod = "GET"
		def body = ["query" : """{ getTestExecution(issueId: "${testSuiteID}") { issueId jira(fields: ["key" "summary"]) tests(limit: 100) { total start limit results { issueId jira(fields: ["key" "summary"]) projectId testType { name kind } } } } }"""]
		// JsonOutput wraps the query text into {"query": "..."} and escapes its inner quotes,
		// which the GraphQL endpoint expects as its request body.
		def json_str = JsonOutput.toJson(body)
		def json_beauty = JsonOutput.prettyPrint(json_str)
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " +token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		RequestObject requestObject = new RestRequestObjectBuilder().withRestRequestMethod(requestMethod).withRestUrl(graphQLURL).withHttpHeaders(defaultHeaders).withTextBodyContent(json_beauty).build()
		ResponseObject response = WS.sendRequest(requestObject)
		errorUtils(response)
		WS.verifyResponseStatusCode(response, 200)
		Map jsonParsed = slurper.parseText(response.getResponseText())
		// A null getTestExecution means Xray has no execution with that id; the suite is marked as
		// error with the id in the message.
		if(jsonParsed.data.getTestExecution==null) {
			KeywordUtil.markError("[Xray Integration Info] The Test Suite no longer exists... Please check its presence in JIRA. Test Suite Key:  ${testSuiteID}")
		}
		return jsonParsed.data.getTestExecution.tests.results
	}
	
	/**
	 * Propagates renames: for each runtime test, a stored test with the same testCaseGuid but a
	 * different name or description gets its Jira summary and description updated, and the stored
	 * name, path and description are overwritten and the file rewritten.
	 */
	def checkTCRemote(def runtimeTest, String testSuiteMapPath, String token) {
		def localTestSuite = slurper.parse(new File(testSuiteMapPath))
		runtimeTest.each { it ->
			int count = 0
			for(localTest in localTestSuite.tests) {
				// Matching by GUID is what lets a renamed test keep its Xray issue instead of
				// looking like one removal plus one addition.
				if(it.testCaseGuid.toString() == localTest.testCaseGuid.toString()
				&& (it.name.toString() != localTest.name.toString()
					|| it.description.toString() != localTest.description.toString())) { //CHANGE NAME IN RUNTIME
					
					updateIssueJIRA(localTest.testKey, it.name, it.description)
					localTestSuite.tests[count].name = it.name
					localTestSuite.tests[count].path = it.path
					localTestSuite.tests[count].description = it.description
					new File(testSuiteMapPath).write(new JsonBuilder(localTestSuite).toPrettyString())
				}
				count++
			}
		}
	}
	
/**
 * Method to get Issue Info from JIRA with its key.
 */
	def getIssueJIRA(String issueKey) {
		// Fetches the Jira issue as a parsed map; the after-suite handler reads fields.attachment
		// from it to find attachment ids.
		String jiraURL = null
		String encodedToken = null
		(jiraURL, encodedToken) = get_secure_datas("jira")
		String URL = jiraURL + "/rest/api/3/issue/${issueKey}"
		String requestMethod = "GET"
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header3 = new TestObjectProperty("Accept", ConditionType.EQUALS, "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Basic " + encodedToken)
		ArrayList defaultHeaders = Arrays.asList(header1, header2,header3)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(URL).withHttpHeaders(defaultHeaders).build()
		ResponseObject request = WS.sendRequest(requestObject)
		WS.verifyResponseStatusCode(request, 200)
		if(request.getStatusCode() != 200) {
			KeywordUtil.logInfo("[Xray Integration Info] Problem with Issue : ${issueKey}")
		}
		Map response = slurper.parseText(request.getResponseText())
		return response
	}
	
/**
 * Method to delete an attachment with the id of the attachment.
 */
	def removeIssueJIRA(String attachmentId) {
		// Deletes one Jira attachment by its id; Jira answers 204 on success.
		String jiraURL = null
		String encodedToken = null
		(jiraURL, encodedToken) = get_secure_datas("jira")
		String URL = jiraURL + "/rest/api/3/attachment/${attachmentId}"
		String requestMethod = "DELETE"
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header3 = new TestObjectProperty("Accept", ConditionType.EQUALS, "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Basic " + encodedToken)
		ArrayList defaultHeaders = Arrays.asList(header1, header2,header3)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(URL).withHttpHeaders(defaultHeaders).build()
		ResponseObject request = WS.sendRequest(requestObject)
		WS.verifyResponseStatusCode(request, 204)
		if(request.getStatusCode() != 204) {
			return KeywordUtil.logInfo("[Xray Integration Info] We encountered a problem when deleting the attachment")
		}
	}

/**
 * Method to add test in TS remote.
 */
	def addTestInTSRemote(String testExecutionID,def testList, String testSuiteMapPath,String token) {
		// Runs the addTestsToTestExecution mutation; JsonBuilder renders the id list as a JSON
		// array such as ["10001","10002"], which is valid GraphQL list syntax inside the query
		// text.
		String requestMethod = "POST"
		def json_list = new JsonBuilder(testList)
		def body = ["query" : """ mutation { addTestsToTestExecution(issueId: "${testExecutionID}", testIssueIds: ${json_list}) { addedTests warning } }"""] 
		def json_str = JsonOutput.toJson(body)
		def json_beauty = JsonOutput.prettyPrint(json_str)
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(graphQLURL).withHttpHeaders(defaultHeaders).withTextBodyContent(json_beauty).build()
		ResponseObject request = WS.sendRequest(requestObject)
		errorUtils(request)
		WS.verifyResponseStatusCode(request, 200)
		Map response = slurper.parseText(request.getResponseText())
		// A success message is logged only when Xray returns no warning for the added tests.
		if(response.data.addTestsToTestExecution.warning == null) {
			return KeywordUtil.logInfo("[Xray Integration Info] The new test cases were imported.")
		}
	}


/**
 * Method to remove test in TS remote.
 */
	def removeTestInTSRemote(String testExecutionID,def testList,String token) {
		// Runs the removeTestsFromTestExecution mutation with the ids rendered as a JSON array,
		// the same way addTestInTSRemote does.
		String requestMethod = "POST"
		def json_list = new JsonBuilder(testList)
		def body = ["query" : """ mutation { removeTestsFromTestExecution(issueId: "${testExecutionID}", testIssueIds: ${json_list}) }"""]
		def json_str = JsonOutput.toJson(body)
		def json_beauty = JsonOutput.prettyPrint(json_str)
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(graphQLURL).withHttpHeaders(defaultHeaders).withTextBodyContent(json_beauty).build()
		ResponseObject response = WS.sendRequest(requestObject)
		errorUtils(response)
		return WS.verifyResponseStatusCode(response, 200)
	}

/**
 * Method that verifies that the DB is in-sync and that there are the same tests in the TS and in the test runtime.
 */
	def checkTSdata(String testSuitePath,String testSuiteMapPath,String token){
		// Reconciles an existing mapping file with the current suite in four ordered steps:
		// renames, folder moves, added tests, removed tests. Each step rewrites the file, and
		// later steps re-read it or work on the copy loaded after the rename step.
		def testsInTSWork, testsInTSSend = null
		String testKey, xrayID,link,status = null

		def addTClist = [], removeTClist = [], removeAll = [], tclist = []
		def jsonSend = new JsonBuilder()
		//ALL TEST IN THE TS : LIST A
		(testsInTSWork, testsInTSSend) = slurper.parseText(getTClist(testSuitePath,"",token).toString()) //get TS DATA
		// testsInTSWork holds getTClist's output after a toString and re-parse: "[[{...}, {...}],
		// [{...}]]" parses into two lists of maps, so the records can be read by field. Renames
		// are synced before the file is loaded here, because checkTCRemote rewrites it.
		checkTCRemote(testsInTSWork, testSuiteMapPath,token)
		def localTestSuite = slurper.parse(new File(testSuiteMapPath)) //get local DATA
		
		// GUID lists drive membership tests: a runtime GUID missing from the file means an added
		// test, a stored GUID missing from the suite means a removed test.
		def runtimeGuidTS = testsInTSWork*.testCaseGuid
		
		def localGuidTS = localTestSuite.tests*.testCaseGuid
		// The path lists are compared in order, so a different order or a changed path triggers
		// the scan; inside it only a shared GUID with a different path counts as a move.
		if(testsInTSWork*.path != localTestSuite.tests*.path) {
			for(test in testsInTSWork) {
				int count = 0
				for(localtest in localTestSuite.tests) {
					if(test.testCaseGuid == localtest.testCaseGuid) {
						// A move ensures the new folder exists, moves the Xray test into it by its
						// stored xrayID, deletes the old folder if it is now empty, and records
						// the new path in the file.
						if(test.path != localtest.path) { //FOLDER MOVED
							// NEW FOLDER CREATION + ADD IN LOCAL JSON
							verifyFolderExist(test.path.toString().replace("Test Cases","").replace("/${test.name.toString()}",""),token)
							addTestToFolder(test.path.toString().replace("Test Cases","").replace("/${test.name.toString()}",""),localtest.xrayID,token)
							
							verifyStateFolder(localtest.path.toString().replace("Test Cases","").replace("/${test.name.toString()}",""),token)
							localTestSuite.tests[count].path = test.path.toString()
							new File(testSuiteMapPath).write(new JsonBuilder(localTestSuite).toPrettyString())
						}
					}
					count++
				}
			}
		}
		
		
		//ADD NEW TEST CASE IN THE TS
		if(!localGuidTS.containsAll(runtimeGuidTS)) {
			for(testprogress in testsInTSWork) {
				// importTCkeyXrayID is given the mapping file, so a test removed earlier and
				// archived under the same GUID gets its old Xray issue back instead of a new
				// import.
				if(!(localGuidTS.contains(testprogress.testCaseGuid))) { //NEW TEST CASE IN THE TS
					(testKey,xrayID,link,status) = importTCkeyXrayID(testprogress.name,testprogress.description,testprogress.path.toString().replace("Test Cases","").replace("/${testprogress.name.toString()}",""),testprogress.testCaseGuid,testSuiteMapPath,token)
					addTClist.add(xrayID)
					jsonSend.call([
						path: "${testprogress.path}",
						name: "${testprogress.name}",
						testKey: "${testKey}",
						xrayID: "${xrayID}",
						link: "${link}",
						testCaseGuid: "${testprogress.testCaseGuid}",
						description: "${testprogress.description}",
						start: "2014-08-30T11:47:35+01:00",
						finish: "2014-08-30T11:50:56+01:00",
						comment: "",
						status: "${status ?: 'To Do'}"
					])
					tclist.add(jsonSend.toPrettyString())
				}
			}
			
			// After pushing the ids to the remote execution the file is re-read, since
			// importTCkeyXrayID may have rewritten it while restoring archived tests; appending to
			// the older copy would write those entries back into archives.
			if(!addTClist.isEmpty()) {
				addTestInTSRemote(localTestSuite.testExecutionID.toString(),addTClist,testSuiteMapPath,token) //PUSH REQUEST
				localTestSuite = slurper.parse(new File(testSuiteMapPath))
				// The record strings are joined into JSON array text and parsed, so they are
				// appended as objects.
				localTestSuite.tests.addAll(slurper.parseText((tclist.toString())))
				new File(testSuiteMapPath).write(new JsonBuilder(localTestSuite).toPrettyString())
			}
		}
		
		//REMOVE TC FROM TS
		if(!runtimeGuidTS.containsAll(localTestSuite.tests*.testCaseGuid)) {
			for(testprogress in localTestSuite.tests) {
				if(!(runtimeGuidTS.contains(testprogress.testCaseGuid))) {
					removeTClist.add(testprogress.xrayID)
					removeAll.add(testprogress)
				}
			}
			if(!removeTClist.isEmpty()) {
				
				removeTestInTSRemote(localTestSuite.testExecutionID.toString(),removeTClist,token)//PUSH REQUEST
				localTestSuite.tests.removeAll(removeAll)
				// Dropped tests move to archives so a later re-add with the same GUID restores the
				// same Xray test through importTCkeyXrayID.
				localTestSuite.archives.addAll(removeAll) //CASE TO HISTORIZE THE REMOVAL OF A TEST FROM THE TS IN A TABLE = ARCHIVES
				return new File(testSuiteMapPath).write(new JsonBuilder(localTestSuite).toPrettyString())
			}
		}
	}
	
	/**
	 * Method to remove the folder in Xray when it no longer contains tests.
	 */
	def verifyStateFolder(String verifyFolder,String token) {
		// Normalises the configured root to a leading slash and no trailing slash, e.g. "Auto/"
		// becomes "/Auto"; an empty root stays empty. The folder is then queried without
		// descendants and deleted when its test total is 0.
		String folder = xray_folder
		if(folder != "") {
			if (folder.take(1).toString() != "/") {folder = "/"  + folder}
			if (folder.endsWith("/")) {folder = folder.substring(0, folder.length() - 1)}
		}
		
		String requestMethod = "GET"
		// Only total is read from the answer, so the limit does not affect the emptiness check.
		def body =["query" : """{ getTests(projectId: "${projectIDJIRA}", folder : { path: "${folder}/${verifyFolder}" , includeDescendants: false }, limit: 100) { total start limit } }"""]
		def json_str = JsonOutput.toJson(body)
		def json_beauty = JsonOutput.prettyPrint(json_str)
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(graphQLURL).withHttpHeaders(defaultHeaders).withTextBodyContent(json_beauty).build()
		ResponseObject response = WS.sendRequest(requestObject)
		errorUtils(response)
		WS.verifyResponseStatusCode(response, 200)
		Map parsedJson = slurper.parseText(response.getResponseText())
		if(parsedJson.data.getTests.total == 0) {
			return removeFolder(verifyFolder,token)
		}
	}
	
	
	/**
	 * Method to remove folder.
	 */
	def removeFolder(def removeFolder,String token) {
		// Runs the deleteFolder mutation for the configured root plus the given folder, with the
		// same root normalisation as verifyStateFolder.
		String requestMethod = "POST"
		String folder = xray_folder
		if(folder != "") {
			if (folder.take(1).toString() != "/") {folder = "/"  + folder}
			if (folder.endsWith("/")) {folder = folder.substring(0, folder.length() - 1)}
		}
		def body = ["query" : """ mutation { deleteFolder(projectId: "${projectIDJIRA}", path: "${folder}/${removeFolder}") }"""]
		def json_str = JsonOutput.toJson(body)
		def json_beauty = JsonOutput.prettyPrint(json_str)
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(graphQLURL).withHttpHeaders(defaultHeaders).withTextBodyContent(json_beauty).build()
		ResponseObject response = WS.sendRequest(requestObject)
		errorUtils(response)
		return WS.verifyResponseStatusCode(response, 200)
	}
	
	/**
	 * Method to add test to a specific folder in Xray.
	 */
	def addTestToFolder(String newFolder,String issueId,String token) {
		// Moves the Xray test with this issue id into the root plus newFolder through the
		// updateTestFolder mutation.
		String requestMethod = "POST"
		String folder = xray_folder
		if(folder != "") {
			if (folder.take(1).toString() != "/") {folder = "/"  + folder}
			if (folder.endsWith("/")) {folder = folder.substring(0, folder.length() - 1)}
		}
		def body = ["query" : """ mutation { updateTestFolder(issueId: "${issueId}", folderPath: "${folder}/${newFolder}") }"""]
		def json_str = JsonOutput.toJson(body)
		def json_beauty = JsonOutput.prettyPrint(json_str)
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(graphQLURL).withHttpHeaders(defaultHeaders).withTextBodyContent(json_beauty).build()
		ResponseObject response = WS.sendRequest(requestObject)
		errorUtils(response)
		return WS.verifyResponseStatusCode(response, 200)
	}
	
	/**
	 * Method to know if the folder that we wish exists. If not, we call the method createFolder(String folderPath).
	 */
	def verifyFolderExist(String folder,String token) {
		// The folder gets a leading slash, and a trailing slash is dropped unless the path is only
		// "/", e.g. "Login/" becomes "/Login".
		if (folder.take(1).toString() != "/") {
			folder = "/"  + folder
		}
		if (folder.endsWith("/") && folder.length()>1) {
			folder = folder.substring(0, folder.length() - 1)
		}
		String requestMethod = "GET"
		def body =["query" : """{ getFolder(projectId: "${projectIDJIRA}", path: "/${folder}") { name path folders } }"""]
		def json_str = JsonOutput.toJson(body)
		def json_beauty = JsonOutput.prettyPrint(json_str)
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(graphQLURL).withHttpHeaders(defaultHeaders).withTextBodyContent(json_beauty).build()
		ResponseObject response = WS.sendRequest(requestObject)
		errorUtils(response)
		WS.verifyResponseStatusCode(response, 200)
		// A GraphQL answer with an "errors" key is read as a missing folder and triggers creation;
		// the bare root is never created.
		Map parsedJson = slurper.parseText(response.getResponseText())
		if (parsedJson.containsKey("errors") && folder != '' && folder != '/') {
			createFolder(folder,token)
		}
		return WS.verifyResponseStatusCode(response, 200)
	}
	
	/**
	 * Method to create a subfolder in Xray.
	 */
	def createFolder(String folderPath, def token) {
		// Creates the folder under the configured root via the createFolder mutation; the root is
		// normalised as in the other folder methods.
		String requestMethod = "POST"
		String folder = xray_folder
		if(folder != "") {
			if (folder.take(1).toString() != "/") {folder = "/"  + folder}
			if (folder.endsWith("/")) {folder = folder.substring(0, folder.length() - 1)}
		}
		
		def body = ["query" : """ mutation { createFolder(projectId: "${projectIDJIRA}", path: "${folder}/${folderPath}") { folder { name path testsCount } warnings } }"""]
		def json_str = JsonOutput.toJson(body)
		def json_beauty = JsonOutput.prettyPrint(json_str)
		TestObjectProperty header1 = new TestObjectProperty("Content-Type", ConditionType.EQUALS,  "application/json")
		TestObjectProperty header2 = new TestObjectProperty("Authorization", ConditionType.EQUALS, "Bearer " + token)
		ArrayList defaultHeaders = Arrays.asList(header1, header2)
		def builder = new RestRequestObjectBuilder()
		def requestObject = builder.withRestRequestMethod(requestMethod).withRestUrl(graphQLURL).withHttpHeaders(defaultHeaders).withTextBodyContent(json_beauty).build()
		ResponseObject response = WS.sendRequest(requestObject)
		errorUtils(response)
		return WS.verifyResponseStatusCode(response, 200)
	}

	/**
	 * Before-suite flow: for suites in scope, resolve the mapping file from the suite GUID, get a
	 * token, then either create the file (first run) or reconcile it with the suite.
	 */
	@BeforeTestSuite
	def sampleBeforeTestSuite(TestSuiteContext testSuiteContext) {
	
		// The message appears only when an encryption flag applies and a master password is set;
		// for Jira, encryption only counts when the Jira integration is active.
		if((encryptDataXRAY || (encryptDataJIRA && activateJIRA)) && GlobalVariable.xrayMasterPass) {KeywordUtil.logInfo("[Xray Integration Info] Loading encrypted data...")}
		String testSuiteID = testSuiteContext.getTestSuiteId().toLowerCase()
		// The id is lowercased first, so "Test Suites/XRAY/Smoke" qualifies; any id containing the
		// substring is processed, not only those directly under an "Xray" folder.
		if (testSuiteID.contains("test suites/xray")) { //ONLY THE TS PATHS STARTING WITH XRAY WILL BE PROCESSED BY XRAY
		
			String testSuiteName = testSuiteContext.getTestSuiteId().substring(testSuiteContext.getTestSuiteId().lastIndexOf("/") + 1)
			// Hyphens are stripped from the GUID to name the file, so "ab-12" maps to
			// "settings/external/ab12.xray", a relative path resolved against the process working
			// directory.
			String tsGuid = getTSGuid(testSuiteContext.getTestSuiteId()).replace("-","")
			String testSuiteMapPath = "settings/external/" + tsGuid + ".xray"
			// One token serves every Xray call of this handler; the after-suite handler requests a
			// new one.
			String token = getToken()
			File testSuiteMapFile = new File(testSuiteMapPath)
			// On a first run the empty file is created, dbCreation fills it, and the handler
			// returns without reconciling.
			if (!testSuiteMapFile.exists()) { //DB DOES NOT EXIST
				testSuiteMapFile.createNewFile()
				KeywordUtil.logInfo("[Xray Integration Info] No DB found. The new DB should be created automatically ! Please wait...")
				return dbCreation(testSuiteName,testSuiteContext.getTestSuiteId(),testSuiteMapPath,token)
			}
			// A file that does not parse is reported with its path; deleting it makes the next run
			// rebuild it through dbCreation.
			try {
				slurper.parse(new File(testSuiteMapPath))
			}
			catch(Exception e) {
				KeywordUtil.markError("[Xray Integration Info] ERROR DB... Please remove file in : " + testSuiteMapPath)
			}
			KeywordUtil.logInfo("[Xray Integration Info] The DB is found! Data recovery in progress...")
			return checkTSdata(testSuiteContext.getTestSuiteId(),testSuiteMapPath,token) //EXISTS
			
		}
	}

// AFTER TEST SUITE	

	@AfterTestSuite
	def sampleAfterTestSuite(TestSuiteContext testSuiteContext) {
		// After-suite flow: load the mapping file, record the suite's current name and path, build
		// the report and execution JSON, push the results to Xray, then optionally attach the
		// report to the Jira issue.
		String testSuiteID = testSuiteContext.getTestSuiteId().toLowerCase()
		if (testSuiteID.contains("test suites/xray")) { //ONLY THE TS PATHS STARTING WITH XRAY WILL BE PROCESSED BY XRAY
			String testSuiteName = testSuiteContext.getTestSuiteId().substring(testSuiteContext.getTestSuiteId().lastIndexOf("/") + 1)
			String tsGuid = getTSGuid(testSuiteContext.getTestSuiteId()).replace("-","")
			String testSuiteMapPath = "settings/external/" + tsGuid + ".xray"
			Path reportFolder = Paths.get(RunConfiguration.getReportFolder())
			
			def localTestSuite = null
			try {
				// If parsing fails the error is marked and the handler returns.
				localTestSuite = slurper.parse(new File(testSuiteMapPath))
			}
			catch(Exception e) {
				return KeywordUtil.markError("[Xray Integration Info] ERROR DB... Please remove file in : " + testSuiteMapPath)
			}
			// Parses the run's XML logs from the report folder into a suite record whose children
			// are test-case records with step records below them.
			TestSuiteLogRecord testSuiteLogRecord = new TestSuiteXMLLogParser().readTestSuiteLogFromXMLFiles(reportFolder.toString(), new NullProgressMonitor())
			localTestSuite.testsuiteName= testSuiteName
			localTestSuite.testsuitePath  = testSuiteContext.getTestSuiteId()
			// Because the file is keyed by the suite GUID, a renamed or moved suite keeps its file
			// and only gets its stored name and path refreshed.
			new File(testSuiteMapPath).write(new JsonBuilder(localTestSuite).toPrettyString()) //UPDATE THE TS NAME AND PATH IN THE DB
			// The results are built in the same pass as the report, which is written only when
			// beautifulReport is on.
			def (jsonTE, reportFullPath) = buildHTMLReport(testSuiteLogRecord, reportFolder.toString(),localTestSuite,testSuiteName)
			// Pushes the per-test results to the existing Test Execution, using a freshly fetched
			// token.
			getTSInfo(localTestSuite.testsuiteName,"update",localTestSuite.testExecutionKey,jsonTE,getToken())
			if(activateJIRA) {
				if(beautifulReport) {
					if(importHTML) {
						// With savehistory off, every existing attachment of the execution issue
						// is deleted before the upload, so only the latest report remains.
						if(!savehistory) { //IMPORTANT to remove only if specified in variable
							def response = getIssueJIRA(localTestSuite.testExecutionKey)
							for(attachment in response.fields.attachment) {
								removeIssueJIRA((attachment.id))
							}
						}
						return addAttachmentIssueJIRA(localTestSuite.testExecutionKey,reportFullPath)
					}
				}
			}
		}
	}

	/**
	 * Builds the HTML report (Bootstrap cards per test case, accordions per step) and, in the same
	 * pass, the per-test results Xray needs. It writes the report file when beautifulReport is on
	 * and returns [execution JSON text, report file path].
	 */
	def buildHTMLReport(TestSuiteLogRecord testSuiteLogRecord, String reportFolderFile, def localTestSuite, String testSuiteName) {
		String elapseTime = DateUtil.getElapsedTime(testSuiteLogRecord.getStartTime(), testSuiteLogRecord.getEndTime())
		List tcResult = []
		int count = 0
		def jsonSend = new JsonBuilder()
		def jsonTE = new JsonBuilder()
		// Counts only test cases with FAILED status; errored test cases are not included.
		def totalFailed = testSuiteLogRecord.getTotalFailedTestCases().toInteger()
		String message,status,color,show,startDateTE,endDateTE = null
		String imgLink = ""
		// The status image depends on the failed count against the tolerance, e.g. with tolerance
		// 2: 3 failures pick the first image, 1 or 2 the second, and 0 the third.
		if(!tolerencedefects.toString().isEmpty()) {
			if(totalFailed > tolerencedefects) {
				imgLink = "https://i.ibb.co/kS23p9q/output-onlinegiftools-1.gif" //FAILED
			}
			else if(totalFailed > 0) {
				imgLink = "https://i.ibb.co/Sm9DZLz/output-onlinegiftools-2.gif" //WARNING
			}
			else if(totalFailed == 0) {
				imgLink = "https://i.ibb.co/X88593w/output-onlinegiftools.gif" //PASSED
			}
		}
		
		// The header section shows host, OS and Katalon version, the suite totals and a link to
		// the Test Execution; themename selects the stylesheet path.
		String reportBuild =
			"""<!doctype html>
				<html lang="en">
				
				<head>
				  <!-- Required meta tags -->
				  <meta charset="utf-8">
				  <meta name="viewport" content="width=device-width, initial-scale=1">
				  <!-- Bootstrap CSS -->
				
				  <link rel="stylesheet" href="https://bootswatch.com/5/${themename}/bootstrap.min.css">
				  <script src="https://cdn.jsdelivr.net/npm/bootstrap@5.0.1/dist/js/bootstrap.bundle.min.js"
				    integrity="sha384-gtEjrD/SeCtmISkJkNUaaKMoLD0//ElJ19smozuHV6z3Iehds+3Ulb9Bn9Plx0x4"
				    crossorigin="anonymous"></script>
				  <link rel="stylesheet" href="https://pro.fontawesome.com/releases/v5.10.0/css/all.css"
				    integrity="sha384-AYmEC3Yw5cVb3ZcuHtOA93w35dYTsvhLPVnYs9eStHfGJvOvKxVfELGroGkvsg+p" crossorigin="anonymous" />
				  <style>
				    .selector-for-some-widget {
				      box-sizing: content-box;
				    }
				
				    .jumbotron {
				      padding: 1rem 2rem;
				      margin-bottom: 1rem;
				      background-color: var(--bs-light);
				      border-radius: .3rem;
				    }
				
				    .label {
				      margin-left: 5px;
				    }
				
				    .col {
				      text-align: right;
				    }
				  </style>
				
				
				</head>
				
				<body>
				
				  <div class="container">
				    <div class="jumbotron bg-dark">
				
				
				      <h2>Execution Report</h2>
				      <hr class="my-4">
				
				      <div class="row">
				        <div class="col-md-4">
				          Hostname : <span class="text-primary">${testSuiteLogRecord.getHostName()}</span><br>
				          OS : <span class="text-primary">${testSuiteLogRecord.getOs()}</span><br>
				          Katalon version : <span class="text-primary">${testSuiteLogRecord.getAppVersion()}</span><br></div>
				      </div>
				
				    </div>
				  </div>
				
				
				  <div class="container">
				    <p>
				      <li class="list-group-item d-flex justify-content-between align-items-start">
				        <div class="ms-2 me-auto">
				          <span class="text-primary fw-bolder"><a href="${localTestSuite.testExecutionLink}"
				              target="_blank"><span class="fas fa-link"></span></a></span>
				          <span class="fw-bolder"> TEST SUITE : </span><span class="text-primary fw-bolder">${testSuiteLogRecord.getName()}</span>
				          <small class="text-muted"><em> (${elapseTime.toString()})  </em></small>
				          <span class="badge rounded-pill bg-dark">${testSuiteLogRecord.getTotalTestCases()}</span><br>
						  <small class="text-muted"><em>start: ${DateUtil.getDateTimeFormatted(testSuiteLogRecord.getStartTime()).toString()} / finish: ${DateUtil.getDateTimeFormatted(testSuiteLogRecord.getEndTime()).toString()}</em></small>
				          <hr class="my-3">
				          <div class="badge bg-success rounded-pill">Passed</div> : <b>${testSuiteLogRecord.getTotalPassedTestCases()}</b><br>
				          <div class="badge bg-warning rounded-pill">Failed</div> : <b>${testSuiteLogRecord.getTotalFailedTestCases()}</b><br>
				          <div class="badge bg-danger rounded-pill">Error</div> : <b>${testSuiteLogRecord.getTotalErrorTestCases()}</b><br>
				          <div class="badge bg-primary rounded-pill">Incomplete</div> : <b>${testSuiteLogRecord.getTotalIncompleteTestCases()}</b><br>
				          <div class="badge bg-secondary rounded-pill">Skipped</div> : <b>${testSuiteLogRecord.getTotalSkippedTestCases()}</b><br>
				        </div>
				        <img class="img-responsive" style="max-width:10%;" src="${imgLink}">
				      </li>
				    </p>"""
		// Child records are cast to test-case records and matched to stored tests by path; a test
		// case absent from the mapping file gets neither a card nor a result entry.
		for (ILogRecord childRecord : testSuiteLogRecord.getChildRecords()) {
			TestCaseLogRecord testCaseLogRecord = childRecord
			for(test in localTestSuite.tests) {
				if(test.path == testCaseLogRecord.getId().toString()) {
					// Katalon statuses map to Xray statuses and Bootstrap colours: ERROR is sent
					// as FAILED but shown in the danger colour, FAILED in warning; other values
					// such as IGNORED or NOT_RUN give "To Do".
					switch (testCaseLogRecord.getStatus().getStatusValue().toString()) {
						case 'FAILED':
							status = "FAILED"
							message = testCaseLogRecord.getMessage().toString()
							color = "warning"
							break
						case 'ERROR':
							status = "FAILED"
							message = testCaseLogRecord.getMessage().toString()
							color = "danger"
							break
						case 'PASSED':
							status = "PASSED"
							message = ""
							color = "success"
							break
						case 'SKIPPED':
							status = "SKIPPED"
							message = ""
							color = "secondary"
							break
						case 'INCOMPLETE':
							status = "INCOMPLETE"
							message = ""
							color = "primary"
							break
						default:
							status = "To Do"
						//IGNORED, NOTRUN, TIMEOUT
					}
					// The formatted start time is parsed and rewritten as "yyyy-MM-dd'T'HH:mm:ss"
					// with a fixed "+01:00" offset appended, the form the execution import body
					// carries.
					startDateTE = Date.parse("yyyy-MM-dd HH:mm:ss", DateUtil.getDateTimeFormatted(testCaseLogRecord.getStartTime()).toString()).format("yyyy-MM-dd'T'HH:mm:ss") + "+01:00"
					endDateTE = Date.parse("yyyy-MM-dd HH:mm:ss",DateUtil.getDateTimeFormatted(testCaseLogRecord.getEndTime()).toString()).format("yyyy-MM-dd'T'HH:mm:ss") + "+01:00"
					// Results are keyed by the stored testKey, which is how Xray ties them to
					// tests already in the execution.
					jsonSend.call([
						testKey: "${test.testKey}",
						start: "${startDateTE}",
						finish: "${endDateTE}",
						comment: "${message}",
						status: "${status}"
					])
					tcResult.add(jsonSend.toPrettyString())
					// elapseTime is reused: this value is the test case's duration, and the step
					// loop overwrites it with step durations.
					elapseTime = DateUtil.getElapsedTime(testCaseLogRecord.getStartTime(), testCaseLogRecord.getEndTime())
					// The collapse id is built from the test name with spaces and slashes replaced
					// by hyphens, e.g. "Login valid" gives "coll-Login-valid"; the header's target
					// and the body's id must match.
					reportBuild += """

				    <div class="card">
				      <div class="card-header">
				        <li class="d-flex justify-content-between">
			
							
				            <div data-bs-toggle="collapse" href="#coll-${testCaseLogRecord.getName().replace(" ","-").replace("/","-") }" role="button" aria-expanded="false"
				              aria-controls="collapseExample">
				              <span class="text-primary fw-bolder"><a href="${test.link}"
				                  target="_blank"><span class="fas fa-link"></span></a></span>
				              <span class="btn text-${color} btn-link"> TEST CASE : ${testCaseLogRecord.getName()}</span>
				              <small class="text-muted text-align"><em>(${elapseTime})</em></small><br>
				             
				         
				          </div>
				          <small class="text-muted"><em>start: ${DateUtil.getDateTimeFormatted(testCaseLogRecord.getStartTime()).toString()} / finish: ${DateUtil.getDateTimeFormatted(testCaseLogRecord.getEndTime()).toString()}</em></small>
				        </li>
				
					      </div>

					      <div id="coll-${testCaseLogRecord.getName().replace(" ","-").replace("/","-")}" class="collapse">
					        <div class="card card-body">
					          <li class="list-group-item d-flex justify-content-between align-items-start">
					            <div class="ms-2 me-auto">
					              <span class="fw-normal" style="font-size:15px;">Path : <b>${testCaseLogRecord.getId()}</b></span><br>
					              <span class="fw-normal" style="font-size:15px;">Status : <div class="badge bg-${color} rounded-pill">${testCaseLogRecord.getStatus().getStatusValue().toString()}</div></span><br>"""
					// The description line is written only when the record has a non-empty
					// description.
					if(testCaseLogRecord.getDescription()) {
						reportBuild += """
									<span class="fw-normal" style="font-size:15px;">Description : <b>${testCaseLogRecord.getDescription()}</b></span><br>"""
					}
					reportBuild += """
					            </div>
					          </li>
					          <p></p>"""
					// count is never reset between test cases, so accordion ids (acc-0, acc-1,
					// ...) stay unique across the whole report page.
					for (ILogRecord testStepRecord : testCaseLogRecord.getChildRecords()) {
						TestStepLogRecord testStepLogRecord = testStepRecord
						elapseTime = DateUtil.getElapsedTime(testStepLogRecord.getStartTime(), testStepLogRecord.getEndTime())
						reportBuild += """
					          <div class="accordion" id="acc-${count.toString()}">
					            <div class="accordion-item">
					              <h2 class="accordion-header" id="headingOne-${count.toString()}">
					                <button class="accordion-button" type="button" data-bs-toggle="collapse" data-bs-target="#collapseOne-${count.toString()}"
					                  aria-expanded="true" aria-controls="collapseOne-${count.toString()}">"""
						
						// Colour and visibility are reset for each step; failed or errored steps
						// open expanded, in red, with their status and message.
						color = "light"
						show = ""
						
						boolean failedStep = (testStepLogRecord.getStatus().getStatusValue().equals(TestStatusValue.FAILED) ||  testStepLogRecord.getStatus().getStatusValue().equals(TestStatusValue.ERROR))
						if(failedStep) {
							show = "show"
							color = "danger"
						}
						
						reportBuild +="""
								  	  <span class= "text-${color}" >TEST STEP : </span> <small class="text-muted"><em> ${testStepLogRecord.getName()}</em></small>
					                </button>
					              </h2>
							  	<div id="collapseOne-${count.toString()}" class="accordion-collapse collapse ${show}" aria-labelledby="headingOne-${count.toString()}" data-bs-parent="#acc-${count.toString()}">
					                <div class="accordion-body">
								  <small class="text-muted"><em>start: ${DateUtil.getDateTimeFormatted(testStepLogRecord.getStartTime()).toString()} / finish: ${DateUtil.getDateTimeFormatted(testStepLogRecord.getEndTime()).toString()} = ${elapseTime}</em></small><br>"""
						if(failedStep) {
							reportBuild +="""
							  	<span class="fw-normal" style="font-size:15px;">Status : <div class="badge bg-${color} rounded-pill">${testStepLogRecord.getStatus().getStatusValue().toString()}</div></span><br>
					  			<span class="fw-normal" style="font-size:15px;">Message : </span><br> 
								<span class="font-weight-bold" style="font-size:15px;">${testStepLogRecord.getMessage()}<br>"""
						}
						
						reportBuild +="""
								</div>
				              </div>
				            </div>
				          </div>"""
						count++
					} //TEST STEP
					reportBuild += """
					    </div>
				      </div>
				    </div>
				  	<p></p>"""
				}//IF
			} //FOREACH
		} //TEST CASE
		reportBuild +=
			"""

				  </div>
				
				</body>
				
				<p>
				<footer class="text-center">
				  <!-- Copyright -->
				  <div class="inner">
				    <p><a>XRAY Integration v1.0, MAINTENER <a
				          href="mailto:?to=maintainer@mail.example &cc=maintainer@mail.example &subject=I have a question, a defect">JOHN
				          DOE</a> - (<a href="https://store.katalon.com/product/249/Xray-Integration" target="_blank">Katalon Store</a>)</p>
				  </div>
				  <!-- Copyright -->
				</footer>
				</p>
				
				</html>"""
		
		Date dateNow = new Date()
		// The timestamp in the file name keeps repeated runs from overwriting each other, e.g.
		// "Smoke_<MM_dd_yyyy_HH_mm_ss>_katalon_report.html" in the report folder.
		String now = dateNow.format("MM_dd_yyyy_HH_mm_ss")
		String reportName =  reportFolderFile + "/" + testSuiteName + "_" + now + "_katalon_report.html"
		File file = new File(reportName)
		if(beautifulReport) {file.write(reportBuild)}
		// Suite start and finish go through the same conversion as the per-test times.
		startDateTE = Date.parse("yyyy-MM-dd HH:mm:ss", DateUtil.getDateTimeFormatted(testSuiteLogRecord.getStartTime()).toString()).format("yyyy-MM-dd'T'HH:mm:ss") + "+01:00"
		endDateTE = Date.parse("yyyy-MM-dd HH:mm:ss",DateUtil.getDateTimeFormatted(testSuiteLogRecord.getEndTime()).toString()).format("yyyy-MM-dd'T'HH:mm:ss") + "+01:00"
		// The builder DSL turns each call into a key: testExecutionKey identifies the execution to
		// update, info holds summary, description and dates, and tests holds the results.
		jsonTE.call {
			testExecutionKey localTestSuite.testExecutionKey
			info {
				summary testSuiteName
				description sentenceTS.toString()
				startDate startDateTE.toString()
				finishDate endDateTE.toString()
				testEnvironments()
			}
			// The result strings are joined into JSON array text and parsed so they nest as
			// objects inside the execution JSON.
			tests(slurper.parseText(tcResult.toString()))
		}
		// The execution JSON is returned as text because getTSInfo posts it unchanged as the
		// update body.
		return [jsonTE.toPrettyString(),reportName]
	}
}
