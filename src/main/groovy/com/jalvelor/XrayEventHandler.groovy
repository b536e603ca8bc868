/*
 * Handles a Katalon control selection event by scaffolding an Xray sync setup inside the project.
 * handle first builds and writes a test case descriptor as XML. It then saves the event's
 * credentials and test type into the plugin's properties file through xrayPropertiesCreation.
 * Finally, tcCreation generates a script that calls Xray.sync(). Each helper catches its own
 * exceptions and only logs a numbered error, so a failure in one step does not stop the next. All
 * file paths are relative and resolve against the process working directory.
 */
package com.jalvelor

import com.kms.katalon.core.keyword.IActionProvider
import com.kms.katalon.core.keyword.IContext
import com.kms.katalon.core.keyword.IControlSelectionEventHandler
import com.kms.katalon.core.util.KeywordUtil
import com.kms.katalon.util.CryptoUtil

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document
import org.w3c.dom.Element

public class XrayEventHandler implements IControlSelectionEventHandler {

	// random number with exactly 13 digits
	def numbGen() {
		long numb = 0
		while (true) {
			// Scales a random fraction to the range 0 to 10^14 and truncates it to a long. Only
			// values from 10^12 up to just below 10^13 have 13 digits: 0.05 gives 5000000000000
			// and is kept, while 0.5 gives a 14-digit value and is drawn again. Each draw is
			// therefore kept with probability 0.09, about eleven draws on average.
			numb = Math.random()*100000000*1000000
			if (String.valueOf(numb).length() == 13) {
				break
			}
		}
		return numb
	}

	def xrayPropertiesCreation(String clientID,String clientSecret, boolean encryptData, String testType) {
		Properties properties = new Properties()
		try{
			String propertiesFilePath = "settings/external/com.jalvelor.Xray.properties"
			// Existing keys are loaded first, so the store below keeps them and overwrites only
			// the four Xray keys. A missing file throws and ends in the error 3 log.
			FileInputStream fis = new FileInputStream(propertiesFilePath)
			properties.load(fis)
			fis.close()
			// When encryptData is true, both values are replaced by CryptoUtil's encoded form
			// before they are stored.
			if(encryptData) {
				clientID = CryptoUtil.encode(CryptoUtil.getDefault(clientID))
				clientSecret = CryptoUtil.encode(CryptoUtil.getDefault(clientSecret))
			}
			// Values are stored wrapped in literal double quotes, e.g. abc is saved as "abc", so
			// any reader of this file must strip them.
			properties.setProperty('clientid', '"'+"${clientID}"+'"')
			properties.setProperty('clientsecret', '"'+"${clientSecret}"+'"')
			properties.setProperty('encryptdata', encryptData.toString())
			properties.setProperty('testtype', '"'+"${testType}"+'"')
			// The output stream is opened only after loading, because FileOutputStream truncates
			// the file when it opens.
			FileOutputStream fos = new FileOutputStream(propertiesFilePath)
			properties.store(fos, null)
			// close returns void, so the method yields null on success.
			return fos.close()
		}
		catch(Exception e) {
			return KeywordUtil.logInfo("[Xray Integration Info] Error while saving data : error 3")
		}
	}

	def tcCreation(){
		try {
			String dir = 'Scripts/testSyncXRAY'
			// Creates the folder and any missing parent folders on first use.
			if (!new File(dir).exists()) {
				File file = new File(dir)
				file.mkdirs()
			}
			// The 13-digit number names the script, so each call writes a new file such as
			// Script1234567890123.groovy instead of overwriting an earlier one.
			String scriptName = numbGen().toString()
			FileWriter fstream = new FileWriter("Scripts/testSyncXRAY/Script${scriptName}.groovy")
			BufferedWriter info = new BufferedWriter(fstream)
			// The generated file holds the import, the notice as a comment and one Xray.sync() call.
				info.write("import com.jalvelor.Xray")
				info.newLine()
				info.write("")
				info.newLine()
				info.write("// ##### PLEASE PLEASE RUN THIS SCRIPT TO CHECK THE CORRECT CONNECTION WITH XRAY ##########")
				info.write("")
				info.newLine()
				info.write("")
				info.newLine()
				info.write("Xray.sync()")
				info.newLine()
			// Closing flushes the buffered text to disk; close returns void, so the method yields
			// null.
			return info.close()
		}
		catch(Exception e) {
			return KeywordUtil.logInfo("[Xray Integration Info] Error during test case creation : error 1")
		}
	}

	@Override
	public void handle(IActionProvider actionProvider, Map<String, Object> dataFields, IContext context) {
		// Creates an empty test.txt in the working directory if none exists; nothing later in this
		// method uses it.
		def newFile = new File('test.txt')
		newFile.createNewFile()
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance()
			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder()
			Document doc = docBuilder.newDocument()

			// Builds a minimal TestCaseEntity document named testSyncXRAY, with empty description,
			// tag and comment elements.
			Element tcEntity = doc.createElement("TestCaseEntity")
			doc.appendChild(tcEntity)
			Element description = doc.createElement("description")
			description.appendChild(doc.createTextNode(""))
			tcEntity.appendChild(description )
			Element name = doc.createElement("name")
			name.appendChild(doc.createTextNode("testSyncXRAY"))
			tcEntity.appendChild(name)
			Element tag = doc.createElement("tag")
			tag.appendChild(doc.createTextNode(""))
			tcEntity.appendChild(tag)
			Element comment = doc.createElement("comment")
			comment.appendChild(doc.createTextNode(""))
			tcEntity.appendChild(comment)
			// A fresh random GUID on each event gives the regenerated descriptor a new test case
			// identity.
			UUID uuid = UUID.randomUUID()
			Element testCaseGuid = doc.createElement("testCaseGuid")
			testCaseGuid.appendChild(doc.createTextNode("${uuid}"))
			tcEntity.appendChild(testCaseGuid)

			TransformerFactory transformerFactory = TransformerFactory.newInstance()
			Transformer transformer = transformerFactory.newTransformer()
			DOMSource source = new DOMSource(doc)
			// Overwrites Test Cases/testSyncXRAY.tc; the Test Cases folder is not created here.
			StreamResult resultat = new StreamResult(new File("Test Cases/testSyncXRAY.tc"))
			transformer.transform(source, resultat)
			// Missing clientid, clientsecret and testtype fields fall back to empty strings, so
			// the properties are still written when the event supplies no values.
			xrayPropertiesCreation(dataFields.getOrDefault('clientid',''),dataFields.getOrDefault('clientsecret',''),Boolean.valueOf(dataFields.getOrDefault('encryptdata','').toString()),dataFields.getOrDefault('testtype',''))
			tcCreation()
		} catch (ParserConfigurationException pce) {
			KeywordUtil.logInfo("[Xray Integration Info] Error during test case configuration : error 2")
		} catch (TransformerException tfe) {
			KeywordUtil.logInfo("[Xray Integration Info] Error during test case creation : error 4")
		}
	}
}
