/*
 * Reads the Xray client id and secret from the project's bundle settings. It then rewrites the
 * settings properties file with copies passed through CryptoUtil and wrapped in quotes. Any
 * exception is caught and logged, so the caller never sees a failure.
 */
package test

import com.kms.katalon.core.configuration.RunConfiguration
import com.kms.katalon.core.setting.BundleSettingStore
import com.kms.katalon.core.util.KeywordUtil
import com.kms.katalon.core.webui.keyword.WebUiBuiltInKeywords
import com.kms.katalon.util.CryptoUtil

public class newpackage extends WebUiBuiltInKeywords {

	public static void mafunction() {

		BundleSettingStore bundleSetting = new BundleSettingStore(RunConfiguration.getProjectDir(), 'com.jalvelor.Xray', true)
		try{
			Properties properties = new Properties()
			String propertiesFilePath = 'settings/external/com.jalvelor.Xray.properties'
			// This path is relative to the process working directory, not to the project directory
			// given to the bundle settings above.
			FileInputStream fis = new FileInputStream(propertiesFilePath)
			// Loading first keeps the file's other keys when it is stored again below.
			properties.load(fis)
			fis.close()
			String clientID = bundleSetting.getString('clientid','')
			String clientSecret = bundleSetting.getString('clientsecret','')
			// Defaults to true, so an absent flag still takes the encoding branch.
			boolean encryptData = bundleSetting.getBoolean('encryptdata',true)

			if(encryptData){
				KeywordUtil.logInfo("[Xray Integration Info] coucou")
				clientID = CryptoUtil.encode(CryptoUtil.getDefault(clientID))
				clientSecret = CryptoUtil.encode(CryptoUtil.getDefault(clientSecret))
				// The stored value includes literal double quotes around the encoded text.
				properties.setProperty( 'clientid', '"' + clientID + '"')
				properties.setProperty( 'clientsecret','"' + clientSecret + '"')
			}

			// Runs even when encryptData is false, writing back only what was loaded.
			FileOutputStream fos = new FileOutputStream(propertiesFilePath)
			properties.store(fos, null)
			fos.close()
		}catch (Exception e){
			KeywordUtil.logInfo("[Xray Integration Info] Error while saving data : error 3 et " + e.toString())
		}		
		return
	}
}
